package com.adventnet.appmanager.server.reporting;

import com.adventnet.appmanager.util.AMSecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GenerateExcel {

	/** Writes a titled table as an .xls file into the report files folder and returns its path. */
	public static String generateReportFile(String title, List<String> columns, List<List<Object>> rows) throws Exception {
		File folder = new File(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER.getCanonicalPath());
		folder.mkdirs();
		File file = File.createTempFile("report_", ".xls", folder);
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			HSSFSheet sheet = workbook.createSheet("Report");
			sheet.createRow(0).createCell(0).setCellValue(title);
			HSSFRow header = sheet.createRow(1);
			for (int i = 0; i < columns.size(); i++) {
				header.createCell(i).setCellValue(columns.get(i));
			}
			for (int r = 0; r < rows.size(); r++) {
				HSSFRow row = sheet.createRow(r + 2);
				for (int i = 0; i < rows.get(r).size(); i++) {
					Object value = rows.get(r).get(i);
					if (value instanceof Number) {
						row.createCell(i).setCellValue(((Number) value).doubleValue());
					} else {
						row.createCell(i).setCellValue(value == null ? "" : value.toString());
					}
				}
			}
			workbook.write(out);
		}
		return file.getAbsolutePath();
	}
}
