/*
 * Builds PDF documents with the iText (com.lowagie) API for the same three report paths as
 * GenerateExcel. The alarm history is streamed into the HTTP response with one table per entity, a
 * generic titled table is saved under the report files folder in landscape A4, and the server
 * agent list or logs are buffered in memory. getFilterText formats the optional time range and
 * severity for both this class and GenerateExcel.
 */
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
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.lowagie.text.PageSize;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import java.awt.Color;
import java.io.ByteArrayOutputStream;

public class GeneratePDF {

	/**
	 * Report 2, the alarm history: ReportName, the optional from, to (-1 open) and severity, and
	 * for each entity of data its events (TIME, SEVERITY, TEXT, SOURCE).
	 */
	public void generatePDFReport(int reportType, HashMap params, HttpServletResponse response) throws Exception {
		response.setContentType("application/pdf");
		Document document = new Document();
		// The writer must be bound to the output stream before open(); close() at the end finishes
		// the PDF, so an exception in between leaves the response truncated.
		PdfWriter.getInstance(document, response.getOutputStream());
		document.open();
		document.add(new Paragraph(String.valueOf(params.get("ReportName")), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
		if (params.containsKey("severity")) {
			document.add(new Paragraph(getFilterText(params)));
		}
		Map<String, ArrayList<Properties>> data = (Map<String, ArrayList<Properties>>) params.get("data");
		for (Map.Entry<String, ArrayList<Properties>> entity : data.entrySet()) {
			// The entity title borrows SOURCE from its first event: source "Ping" and entity
			// "web01" give "Ping (web01)", and an entity with no events shows just "(web01)".
			String source = entity.getValue().isEmpty() ? "" : entity.getValue().get(0).getProperty("SOURCE") + " ";
			document.add(new Paragraph(source + "(" + entity.getKey() + ")", FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11, Font.NORMAL)));
			// Relative widths 2:1:5 give Time 25%, Severity 12.5% and Message 62.5% of the page
			// width.
			PdfPTable table = new PdfPTable(new float[] { 2, 1, 5 });
			table.setWidthPercentage(100);
			table.setSpacingBefore(5);
			// Cells fill the three-column table left to right, so the three header cells form the
			// first row and each event adds exactly one row.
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
		// Both bounds must be Long values if present; a missing bound or -1 is shown as "-", e.g.
		// from -1 with severity Critical gives "From: -   To: ...   Severity: Critical".
		Long from = (Long) params.get("from");
		Long to = (Long) params.get("to");
		return "From: " + (from == null || from == -1 ? "-" : FormatUtil.formatDT(String.valueOf(from))) + "   To: "
				+ (to == null || to == -1 ? "-" : FormatUtil.formatDT(String.valueOf(to))) + "   Severity: " + params.get("severity");
	}

	/** Writes a titled table as a PDF file into the report files folder and returns its path. */
	public static String generateReportFile(String title, List<String> columns, List<List<Object>> rows) throws Exception {
		File folder = new File(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER.getCanonicalPath());
		folder.mkdirs();
		// A unique report_<random>.pdf name keeps concurrent reports from colliding.
		File file = File.createTempFile("report_", ".pdf", folder);
		Document document = new Document(PageSize.A4.rotate());
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph(title));
		// The column count comes from the headers; cells wrap to a new row after that many, so
		// each data row must hold exactly columns.size() values to stay aligned.
		PdfPTable table = new PdfPTable(columns.size());
		// The first row is repeated as a header on every page the table spans.
		table.setHeaderRows(1);
		columns.forEach(table::addCell);
		for (List<Object> row : rows) {
			row.forEach(value -> table.addCell(value == null ? "" : value.toString()));
		}
		document.add(table);
		document.close();
		return file.getAbsolutePath();
	}

	/**
	 * The report header, then one table of the "tableHeaders" and "tableData" rows.
	 */
	@SuppressWarnings("unchecked")
	public ByteArrayOutputStream generatePdfResponseForServerAgent(Map<String, Object> reportData, HttpServletResponse response, boolean logReport) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Landscape A4 with 20-point margins on every side leaves room for wide agent tables.
		Document document = new Document(PageSize.A4.rotate(), 20, 20, 20, 20);
		PdfWriter.getInstance(document, out);
		document.open();
		Paragraph header = new Paragraph((String) reportData.get("reportHeader"), new Font(Font.HELVETICA, 14, Font.BOLD));
		header.setSpacingAfter(10);
		document.add(header);
		List<String> tableHeaders = (List<String>) reportData.get("tableHeaders");
		// As with the file report, each row in tableData must have one value per header or later
		// rows shift across columns.
		PdfPTable table = new PdfPTable(tableHeaders.size());
		table.setWidthPercentage(100);
		table.setHeaderRows(1);
		Font cellFont = new Font(Font.HELVETICA, 9);
		for (String column : tableHeaders) {
			PdfPCell cell = new PdfPCell(new Phrase(column, new Font(Font.HELVETICA, 9, Font.BOLD)));
			// Header cells get a light grey background and bold 9-point text; data cells use plain
			// 9-point text, with null shown as empty.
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
		// Only the attachment header is set here; the caller writes the returned bytes to the
		// response.
		response.setHeader("Content-Disposition", "attachment; filename=" + (logReport ? "ServerAgentLogs.pdf" : "ServerAgents.pdf"));
		return out;
	}
}
