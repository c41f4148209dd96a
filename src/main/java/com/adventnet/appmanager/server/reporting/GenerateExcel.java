package com.adventnet.appmanager.server.reporting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GenerateExcel {

	/**
	 * An .xls sheet: the report header in the first row, the column headers in the third, then the rows.
	 */
	@SuppressWarnings("unchecked")
	public ByteArrayOutputStream generateExcelResponseForServerAgent(Map<String, Object> reportData, HttpServletResponse response, boolean logReport) throws IOException {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(logReport ? "Agent Logs" : "Server Agents");
			sheet.setDefaultColumnWidth(25);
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
			int rowNum = 3;
			for (List<String> row : (List<List<String>>) reportData.get("tableData")) {
				HSSFRow sheetRow = sheet.createRow(rowNum++);
				for (int i = 0; i < row.size(); i++) {
					sheetRow.createCell(i).setCellValue(row.get(i));
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			response.setHeader("Content-Disposition", "attachment; filename=" + (logReport ? "ServerAgentLogs.xls" : "ServerAgents.xls"));
			return out;
		}
	}
}
