package com.adventnet.appmanager.server.reporting;

import com.adventnet.appmanager.util.FormatUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class GeneratePDF {

	/**
	 * Report 2, the alarm history: ReportName, the optional from, to (-1 open) and severity, and
	 * for each entity of data its events (TIME, SEVERITY, TEXT, SOURCE).
	 */
	public void generatePDFReport(int reportType, HashMap params, HttpServletResponse response) throws Exception {
		response.setContentType("application/pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, response.getOutputStream());
		document.open();
		document.add(new Paragraph(String.valueOf(params.get("ReportName")), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
		if (params.containsKey("severity")) {
			document.add(new Paragraph(getFilterText(params)));
		}
		Map<String, ArrayList<Properties>> data = (Map<String, ArrayList<Properties>>) params.get("data");
		for (Map.Entry<String, ArrayList<Properties>> entity : data.entrySet()) {
			String source = entity.getValue().isEmpty() ? "" : entity.getValue().get(0).getProperty("SOURCE") + " ";
			document.add(new Paragraph(source + "(" + entity.getKey() + ")", FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, Font.NORMAL)));
			PdfPTable table = new PdfPTable(new float[] { 2, 1, 5 });
			table.setWidthPercentage(100);
			table.setSpacingBefore(5);
			table.addCell("Time");
			table.addCell("Severity");
			table.addCell("Message");
			for (Properties event : entity.getValue()) {
				table.addCell(event.getProperty("TIME"));
				table.addCell(event.getProperty("SEVERITY"));
				table.addCell(event.getProperty("TEXT"));
			}
			document.add(table);
		}
		document.close();
	}

	static String getFilterText(HashMap params) {
		Long from = (Long) params.get("from");
		Long to = (Long) params.get("to");
		return "From: " + (from == null || from == -1 ? "-" : FormatUtil.formatDT(String.valueOf(from))) + "   To: "
				+ (to == null || to == -1 ? "-" : FormatUtil.formatDT(String.valueOf(to))) + "   Severity: " + params.get("severity");
	}
}
