/*
 * Downloads the update archive named in the config's update data into a temp folder, unpacks it,
 * opens the installer for the current OS and shuts the app down. The steps run in a fixed order.
 * prepareTempFolder must return a directory. The download then writes install.zip there and
 * reports progress to the given label. Extraction fills an install subfolder. Only once the
 * installer has been opened does handleExit remove the tray icon and shut down the screen manager.
 * A null folder, a ZipException or an IOException while opening stops the chain and leaves the app
 * running.
 */
package lu.fenvorix.nexu.update;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;

import javafx.scene.control.Label;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.web.FileDownloader;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDownloader {

    private static final Logger logger = LoggerFactory.getLogger(UpdateDownloader.class.getName());

    public static void downloadExtractAndStartInstallation(Label percentage){
        logger.info("Preparing installation...");
        File tempUpdateDir = prepareTempFolder();
        if(tempUpdateDir == null){
            logger.warn("Stopping update...");
            return;
        }
        // The archive sits directly in the temp folder as install.zip. TEMP_INSTALL_DIRECTORY also
        // names the extraction subfolder, so both share the install base name.
        File zipFile = new File(tempUpdateDir.getAbsolutePath() + File.separator + UpdateConstants.TEMP_INSTALL_DIRECTORY + ".zip");
        new FileDownloader().downloadFileFromUrlAndUpdateProgress(NexuLauncher.getConfig().getUpdateData().getDownloadUrl(), zipFile.getAbsolutePath(), percentage);
        final String extractedFilePath = tempUpdateDir + File.separator + UpdateConstants.TEMP_INSTALL_DIRECTORY;
        try {
            final ZipFile extractZipFile = new ZipFile(zipFile);
            extractZipFile.extractAll(extractedFilePath);
            logger.info("zip file has been extracted");
        } catch (ZipException e) {
            logger.error("Error while extracting .zip file!", e);
            return;
        }
        try {
            // getInstallerName picks the installer file name by OS. Desktop.open hands the file to
            // the system's default handler, and handleExit is reached only if that call throws no
            // IOException.
            Desktop.getDesktop().open(new File(extractedFilePath + File.separator + getInstallerName()));
            logger.info("Closing application and start update");
            handleExit();
        } catch (IOException e) {
            logger.warn("Update installation failed! App stays run");
        }
    }

    /**
     * Returns null only when the folder did not exist and mkdir failed. An existing folder is
     * returned whatever the results of delete and mkdir, which are only logged.
     */
    private static File prepareTempFolder() {
        String tempDownloadDirPath = System.getProperty("java.io.tmpdir") + File.separator + "desktop-toolkit-update";
        File file = new File(tempDownloadDirPath);
        if(file.exists() && file.isDirectory()){
             boolean fileDeleted = file.delete();
            if(!fileDeleted){
                logger.warn("Unable to delete temp directory!");
            } else {
                boolean directoryCreated = file.mkdir();
                if(directoryCreated){
                    logger.info("Directory created in: {}", file.getAbsolutePath());
                } else {
                    logger.warn("Unable to create temp directory!");
                }
            }
        } else {
            boolean created = file.mkdir();
            if (!created) {
                logger.warn("Unable to create temp folder {}", file);
                return null;
            }
            logger.info("temp folder {} was successfully created!", file);
        }
        return file;
    }

    /**
     * Only WINDOWS and MACOSX have an installer name; every other OS gets an empty string.
     */
    private static String getInstallerName(){
        switch (NexuLauncher.getConfig().getOs()){
            case WINDOWS:
                return UpdateConstants.WINDOWS_INSTALLATION_NAME;
            case MACOSX:
                return UpdateConstants.MAC_INSTALLATION_NAME;
        }
        return "";
    }

    private static void handleExit() {
        logger.info("Exiting app...");
        // Removes the first registered AWT tray icon before the screen manager is shut down.
        SystemTray.getSystemTray().remove(SystemTray.getSystemTray().getTrayIcons()[0]);
        ScreenManager.getInstance().shutdown();
    }
}
