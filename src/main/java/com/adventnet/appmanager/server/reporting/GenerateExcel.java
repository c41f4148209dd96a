/*
 * Builds .xls workbooks with Apache POI for three report paths. The alarm-history report is
 * streamed straight into the HTTP response, a generic titled table is saved as a file under the
 * report files folder, and the server agent list or agent logs are returned as an in-memory byte
 * buffer. Each writes a title in row 0, then a header row, then data rows; only the agent report
 * styles cells. The alarm report uses GeneratePDF.getFilterText, so both formats show the same
 * filter line.
 */
package com.adventnet.appmanager.server.reporting;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;
import com.adventnet.appmanager.util.AMSecurityUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;

public class GenerateExcel {

	/** Report 2, the alarm history, as GeneratePDF writes it: one row per event. */
	public void generateExcelReport(int reportType, HashMap params, HttpServletResponse response) throws Exception {
		// The content type is set before any bytes are written to the response stream.
		response.setContentType("application/vnd.ms-excel");
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet("Report");
			// A missing ReportName shows as the text "null".
			sheet.createRow(0).createCell(0).setCellValue(String.valueOf(params.get("ReportName")));
			// Row 1 holds the filter line only when a severity was given; row 2 stays blank either
			// way, so the column headers always sit at row 3.
			if (params.containsKey("severity")) {
				sheet.createRow(1).createCell(0).setCellValue(GeneratePDF.getFilterText(params));
			}
			String[] columns = { "Source", "Entity", "Time", "Severity", "Message" };
			HSSFRow header = sheet.createRow(3);
			for (int i = 0; i < columns.length; i++) {
				header.createCell(i).setCellValue(columns[i]);
			}
			// Entities come out in the map's own iteration order; a missing "data" entry throws
			// NullPointerException here.
			Map<String, ArrayList<Properties>> data = (Map<String, ArrayList<Properties>>) params.get("data");
			for (Map.Entry<String, ArrayList<Properties>> entity : data.entrySet()) {
				for (Properties event : entity.getValue()) {
					// Appending after the last used row puts the first event at row 4 and keeps
					// every later event directly below.
					HSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
					row.createCell(0).setCellValue(event.getProperty("SOURCE"));
					row.createCell(1).setCellValue(entity.getKey());
					row.createCell(2).setCellValue(event.getProperty("TIME"));
					row.createCell(3).setCellValue(event.getProperty("SEVERITY"));
					row.createCell(4).setCellValue(event.getProperty("TEXT"));
				}
			}
			// The workbook goes straight into the response stream, which this method leaves open.
			workbook.write(response.getOutputStream());
		}
	}

	/** Writes a titled table as an .xls file into the report files folder and returns its path. */
	public static String generateReportFile(String title, List<String> columns, List<List<Object>> rows) throws Exception {
		File folder = new File(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER.getCanonicalPath());
		folder.mkdirs();
		// createTempFile picks a unique name such as report_<random>.xls, so concurrent reports do
		// not overwrite each other.
		File file = File.createTempFile("report_", ".xls", folder);
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			HSSFSheet sheet = workbook.createSheet("Report");
			sheet.createRow(0).createCell(0).setCellValue(title);
			HSSFRow header = sheet.createRow(1);
			for (int i = 0; i < columns.size(); i++) {
				header.createCell(i).setCellValue(columns.get(i));
			}
			for (int r = 0; r < rows.size(); r++) {
				// Data starts at row 2 because row 0 holds the title and row 1 the column headers.
				HSSFRow row = sheet.createRow(r + 2);
				for (int i = 0; i < rows.get(r).size(); i++) {
					Object value = rows.get(r).get(i);
					// Numbers are stored as numeric cells (as double) so the spreadsheet can
					// compute on them; everything else becomes text, with null as an empty string.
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

	/**
	 * An .xls sheet: the report header in the first row, the column headers in the third, then the rows.
	 */
	@SuppressWarnings("unchecked")
	public ByteArrayOutputStream generateExcelResponseForServerAgent(Map<String, Object> reportData, HttpServletResponse response, boolean logReport) throws IOException {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(logReport ? "Agent Logs" : "Server Agents");
			// The default width is counted in characters, here 25, for every column.
			sheet.setDefaultColumnWidth(25);
			// One bold style object is shared by the title and all header cells rather than
			// creating a style per cell.
			HSSFCellStyle bold = workbook.createCellStyle();
			HSSFFont font = workbook.createFont();
			font.setBold(true);
			bold.setFont(font);
			sheet.createRow(0).createCell(0).setCellValue((String) reportData.get("reportHeader"));
			sheet.getRow(0).getCell(0).setCellStyle(bold);
			List<String> tableHeaders = (List<String>) reportData.get("tableHeaders");
			HSSFRow headerRow = sheet.createRow(2);
			for (int i = 0; i < tableHeaders.size(); i++) {
				headerRow.createCell(i).setCellValue(tableHeaders.get(i));
				headerRow.getCell(i).setCellStyle(bold);
			}
			// Row 1 stays blank between the title and the header row at row 2, so data begins at
			// row 3.
			int rowNum = 3;
			for (List<String> row : (List<List<String>>) reportData.get("tableData")) {
				HSSFRow sheetRow = sheet.createRow(rowNum++);
				for (int i = 0; i < row.size(); i++) {
					sheetRow.createCell(i).setCellValue(row.get(i));
				}
			}
			// The bytes go into a buffer, not the response; the caller must write the returned
			// buffer itself, after this method has set the attachment header.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			response.setHeader("Content-Disposition", "attachment; filename=" + (logReport ? "ServerAgentLogs.xls" : "ServerAgents.xls"));
			return out;
		}
	}
}
