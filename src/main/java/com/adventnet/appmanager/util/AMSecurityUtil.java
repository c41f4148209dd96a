package com.adventnet.appmanager.util;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.io.File;
import java.io.IOException;

public class AMSecurityUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRBMKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return HexFormat.of().formatHex(key);
	}

	/** Server folders under the product home (webnms.rootdir). */
	public enum AMFolders {
		REPORT_FILES_FOLDER("reports");

		private final String path;

		AMFolders(String path) {
			this.path = path;
		}

		public String getCanonicalPath() throws IOException {
			return new File(System.getProperty("webnms.rootdir", "."), path).getCanonicalPath();
		}
	}

	/** The file at path (full with isFullPath, else inside the folder), refused when it lies outside the folder. */
	public static File getSecureFile(AMFolders folder, String path, boolean isFullPath) throws IOException {
		File file = (isFullPath ? new File(path) : new File(folder.getCanonicalPath(), path)).getCanonicalFile();
		if (!file.toPath().startsWith(folder.getCanonicalPath())) {
			throw new IOException(path + " is outside " + folder);
		}
		return file;
	}
}
