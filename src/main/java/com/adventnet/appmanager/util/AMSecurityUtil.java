package com.adventnet.appmanager.util;

import java.security.SecureRandom;
import java.util.HexFormat;
import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class AMSecurityUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRBMKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return HexFormat.of().formatHex(key);
	}

	public static Long parseLong(String value) {
		try {
			return Long.valueOf(value.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The file name inside the folder; a name that leads out of the folder is refused.
	 */
	public static File getSecureFile(AMFolders folder, String fileName) throws IOException {
		File file = new File(folder.getCanonicalPath(), fileName);
		if (!file.getCanonicalPath().equals(folder.getCanonicalPath() + File.separator + fileName)) {
			throw new IOException("File outside " + folder + ": " + fileName);
		}
		return file;
	}

	/**
	 * The files of a multipart request, each copied to a temporary file; null for other requests.
	 */
	public static ArrayList<UploadedFileItem> getUploadedFilesList(HttpServletRequest request) throws IOException, ServletException {
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/")) {
			return null;
		}
		ArrayList<UploadedFileItem> files = new ArrayList<>();
		for (Part part : request.getParts()) {
			if (part.getSubmittedFileName() != null) {
				File temp = File.createTempFile("upload", null);
				temp.deleteOnExit();
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				files.add(new UploadedFileItem(part.getSubmittedFileName(), temp));
			}
		}
		return files;
	}

	/** Server folders under the product home (webnms.rootdir). */
	public enum AMFolders {
		REPORT_FILES_FOLDER("reports"),
		URL_DISCOVERY_FOLDER("discovery/URL"),
		APMINSIGHT_SCREENSHOT("working/apminsight/screenshots");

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
