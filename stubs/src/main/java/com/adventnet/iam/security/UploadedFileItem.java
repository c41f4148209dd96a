/*
 * Stand-in for the IAM security library's UploadedFileItem (not served by any registry):
 * a file uploaded with a multipart request, under its original name.
 */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
	private final String fileName;
	private final File uploadedFile;

	public UploadedFileItem(String fileName, File uploadedFile) {
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
	}

	public String getFileName() {
		return fileName;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}
}
