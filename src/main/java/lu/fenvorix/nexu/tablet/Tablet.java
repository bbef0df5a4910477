package lu.fenvorix.nexu.tablet;

import java.io.File;
import java.io.IOException;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.plugin.HttpRequest;

/**
 * Responds to REST API calls 
 * call "callTablet" is called to open provided url in the browser
 * call "callTabletClose" is called to close the browser window
 * */
public class Tablet {
	private static Process tabletProcess = null;
	public static boolean callTablet(NexuAPI api, HttpRequest req, String payload) throws IOException {
		String url = req.getParameter("url");
		if (url == null || url.isEmpty())
			return false;
		if (tabletProcess != null) {
			tabletProcess.destroy();
		}
		
		File file = new File(NexuLauncher.getConfig().getNexuHome(), "adonWeb.exe");
		// pass the url as a single argument so it cannot add further arguments
		tabletProcess = Runtime.getRuntime().exec(new String[] { file.getAbsolutePath(), url });
		return true;
	}
	public static boolean callTabletClose(NexuAPI api, HttpRequest req, String payload) throws IOException {
		if (tabletProcess == null)
			return false;
		tabletProcess.destroy();
		return true;
	}
}
