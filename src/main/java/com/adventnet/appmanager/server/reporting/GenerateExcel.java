package com.adventnet.appmanager.server.reporting;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class GenerateExcel {

	/** Report 2, the alarm history, as GeneratePDF writes it: one row per event. */
	public void generateExcelReport(int reportType, HashMap params, HttpServletResponse response) throws Exception {
		response.setContentType("application/vnd.ms-excel");
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet("Report");
			sheet.createRow(0).createCell(0).setCellValue(String.valueOf(params.get("ReportName")));
			if (params.containsKey("severity")) {
				sheet.createRow(1).createCell(0).setCellValue(GeneratePDF.getFilterText(params));
			}
			String[] columns = { "Source", "Entity", "Time", "Severity", "Message" };
			HSSFRow header = sheet.createRow(3);
			for (int i = 0; i < columns.length; i++) {
				header.createCell(i).setCellValue(columns[i]);
			}
			Map<String, ArrayList<Properties>> data = (Map<String, ArrayList<Properties>>) params.get("data");
			for (Map.Entry<String, ArrayList<Properties>> entity : data.entrySet()) {
				for (Properties event : entity.getValue()) {
					HSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
					row.createCell(0).setCellValue(event.getProperty("SOURCE"));
					row.createCell(1).setCellValue(entity.getKey());
					row.createCell(2).setCellValue(event.getProperty("TIME"));
					row.createCell(3).setCellValue(event.getProperty("SEVERITY"));
					row.createCell(4).setCellValue(event.getProperty("TEXT"));
				}
			}
			workbook.write(response.getOutputStream());
		}
	}
}
