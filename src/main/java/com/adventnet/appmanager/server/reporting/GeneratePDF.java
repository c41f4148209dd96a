package com.adventnet.appmanager.server.reporting;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class GeneratePDF {

	/**
	 * The report header, then one table of the "tableHeaders" and "tableData" rows.
	 */
	@SuppressWarnings("unchecked")
	public ByteArrayOutputStream generatePdfResponseForServerAgent(Map<String, Object> reportData, HttpServletResponse response, boolean logReport) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4.rotate(), 20, 20, 20, 20);
		PdfWriter.getInstance(document, out);
		document.open();
		Paragraph header = new Paragraph((String) reportData.get("reportHeader"), new Font(Font.HELVETICA, 14, Font.BOLD));
		header.setSpacingAfter(10);
		document.add(header);
		List<String> tableHeaders = (List<String>) reportData.get("tableHeaders");
		PdfPTable table = new PdfPTable(tableHeaders.size());
		table.setWidthPercentage(100);
		table.setHeaderRows(1);
		Font cellFont = new Font(Font.HELVETICA, 9);
		for (String column : tableHeaders) {
			PdfPCell cell = new PdfPCell(new Phrase(column, new Font(Font.HELVETICA, 9, Font.BOLD)));
			cell.setBackgroundColor(new Color(220, 220, 220));
			table.addCell(cell);
		}
		for (List<String> row : (List<List<String>>) reportData.get("tableData")) {
			for (String value : row) {
				table.addCell(new Phrase(value == null ? "" : value, cellFont));
			}
		}
		document.add(table);
		document.close();
		response.setHeader("Content-Disposition", "attachment; filename=" + (logReport ? "ServerAgentLogs.pdf" : "ServerAgents.pdf"));
		return out;
	}
}
