/*
 * Keeps the last used username as a one-line text file in the Nexu home directory, creating the
 * file when needed. Reading returns the first line, or an empty string when the file is empty or
 * cannot be read. Saving trims the name, empties the file, then writes the name as the only line.
 * IO errors are logged and never thrown to the caller.
 */
package lu.fenvorix.nexu.applet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lu.fenvorix.nexu.NexuLauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastUsedUserNameFileHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(LastUsedUserNameFileHandler.class.getName());
	
	/**
	 * The path is built once, at class load, by joining the home directory and the file name with
	 * a backslash. The launcher config is read at that point, so it must be available before this
	 * class is first used.
	 */
	private static final File LAST_USERNAME_FILE = new File(NexuLauncher.getConfig().getNexuHome().getAbsolutePath()+"\\last_used_username.txt");
	
	/**
	 * Returns true whether the file was just created or already existed. It returns false only
	 * when createNewFile throws, for example when the home directory does not exist.
	 */
	private static boolean createFileIfNotExists() {
		try {
			if (LAST_USERNAME_FILE.createNewFile()) {
				logger.info(LAST_USERNAME_FILE.getName() + " was created!");
			} else {
				logger.info(LAST_USERNAME_FILE.getName() + " already exists");
			}
			return true;
		} catch (IOException exception) {
			logger.error("Unable to do nothing with file "+LAST_USERNAME_FILE.getName() + " !");
			return false;
		}
	}
	
	public static String getLastUsedUserName() {
		// The result is ignored here. If creation fails, the read below throws and the
		// empty-string fallback applies.
		createFileIfNotExists();
		try {
			List<String> usernameFileLines = Files.readAllLines(Paths.get(LAST_USERNAME_FILE.getAbsolutePath()));
			if (usernameFileLines.isEmpty()) {
				return "";
			}
			return usernameFileLines.get(0);
		} catch (IOException exception) {
			logger.error("Unable to read file "+LAST_USERNAME_FILE.getName() + "!", exception);
			return "";
		}
	}
	
	/**
	 * Always overwrites old data.
	 * 
	 * @param userName
	 */
	public static void saveUserNameToFile(String userName) {
		// trim runs first, so a null userName throws NullPointerException before any file access.
		String usernameToSave = userName.trim();
		if (createFileIfNotExists()) {
			clearAllLinesInFile(); // always overwrite old data
			try {
				List<String> userNameLineAsList = new ArrayList<>();
				userNameLineAsList.add(usernameToSave);
				// Files.write with default options creates or truncates the file and writes the
				// name followed by a line separator, so "  user1 " is stored as "user1".
				Files.write(Paths.get(LAST_USERNAME_FILE.getAbsolutePath()), userNameLineAsList);
			} catch (IOException e) {
				logger.error("Unable to save username "+usernameToSave+" to file!", e);
			}
		} else {
			logger.error("Unable to save last used username!");
		}
	}
	
	private static void clearAllLinesInFile() {
		try {
			// Write an empty list to the file, effectively clearing all lines
			Files.write(Paths.get(LAST_USERNAME_FILE.getAbsolutePath()), Collections.emptyList());
			logger.info(LAST_USERNAME_FILE + " cleared successfully");
		} catch (IOException e) {
			logger.error("An error occurred while clearing the file: " + e);
		}
	}

}
