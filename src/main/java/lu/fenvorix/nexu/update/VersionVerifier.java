/*
 * Asks the update server which versions are available and records the answer in the shared
 * config's update data. checkForUpdates posts the current version with an OS environment keyword
 * and parses the reply as a JSON array of UpdateResponse. It flags the update data as critical if
 * any entry is critical, then stores the version and download URL of the entry with the highest
 * id. It returns true only for status OK with a non-empty array; it does not compare versions
 * itself.
 */
package lu.fenvorix.nexu.update;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.Arch;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionVerifier {

	private static final Logger logger = LoggerFactory.getLogger(VersionVerifier.class.getName());

	public boolean checkForUpdates(String currentVersion) {
		// A null or empty version skips the request entirely.
		if (currentVersion == null || currentVersion.isEmpty()) {
			return false;
		}
		AppConfig config = NexuLauncher.getConfig();
		logger.info("Checking for updates...");

		// POST to the check-update API url
		// body = current version
		// query param environment = operating system keyword
		final HttpResponse httpResponse = new HttpSender().sendNoHeaderRequest(config.getCheckUpdateApiUrl(),
				RequestMethod.POST, currentVersion, "environment=" + prepareEnvironmentKeyWordToApi(config.getOs()));

		if (!httpResponse.getHttpStatus().equals(HttpStatus.OK)) {
			logger.warn("Unable to check for updates!");
			return false;
		}

		final UpdateResponse[] updateResponseArray = GsonHelper.fromJson(httpResponse.getContent(),
				UpdateResponse[].class);
		if (updateResponseArray == null || updateResponseArray.length == 0) {
			logger.warn("Check for updates failed! Response is not correct!");
			return false;
		}

		// collect the parsed responses into a list
		final List<UpdateResponse> updateObjectList = new ArrayList<>();

		// check if any critical updates occurs
		for (UpdateResponse currentUpdateResponse : updateResponseArray) {
			updateObjectList.add(currentUpdateResponse);
			if (currentUpdateResponse.isCritical()) {
				// The flag is only ever set to true here; nothing in this class clears it.
				NexuLauncher.getConfig().getUpdateData().setCritical(true);
				logger.info("Critical update found in version = {}", currentUpdateResponse.getVersion());
			}
		}
		findTheNewestVersion(updateObjectList);
		return true;
	}

	private String prepareEnvironmentKeyWordToApi(OS os) {
		switch (os) {
			case WINDOWS:
				final EnvironmentInfo environmentInfo = EnvironmentInfo
						.buildFromSystemProperties(System.getProperties());
				// AMD64 maps to "win"; every other Windows architecture maps to "win32".
				if (environmentInfo.getArch().equals(Arch.AMD64)) {
					return "win";
				} else {
					return "win32";
				}

			case MACOSX:
				return "mac";
			case LINUX:
				return "linux";
		}
		return "not_recognized";
	}

	private void findTheNewestVersion(List<UpdateResponse> updateObjectList) {
		// The list is never empty here, because checkForUpdates returns early on an empty array.
		// The strict comparison keeps the earlier entry on ties: ids 3, 7, 7 select the first 7.
		UpdateResponse theNewestUpdateObject = updateObjectList.get(0);
		for (UpdateResponse updateResponse : updateObjectList) {
			if (updateResponse.getId() > theNewestUpdateObject.getId()) {
				theNewestUpdateObject = updateResponse;
			}
		}
		NexuLauncher.getConfig().getUpdateData().setNewVersion(theNewestUpdateObject.getVersion());
		NexuLauncher.getConfig().getUpdateData().setDownloadUrl(theNewestUpdateObject.getDownloadUrl());
	}

}
