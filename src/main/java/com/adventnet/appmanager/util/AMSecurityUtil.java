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

	public enum AMFolders {
		URL_DISCOVERY_FOLDER("discovery/URL");

		private final String folder;

		AMFolders(String folder) {
			this.folder = folder;
		}

		public String getCanonicalPath() throws IOException {
			return new File(System.getProperty("webnms.rootdir", "."), folder).getCanonicalPath();
		}
	}

	/** The file at the path (a full path if isFullPath, else a name in the folder); a path outside the folder throws. */
	public static File getSecureFile(AMFolders folder, String path, boolean isFullPath) throws IOException {
		File file = isFullPath ? new File(path) : new File(folder.getCanonicalPath(), path);
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			throw new SecurityException("Path outside " + folder + ": " + path);
		}
		return file;
	}
}
