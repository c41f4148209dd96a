package com.adventnet.appmanager.server.reporting;

import com.adventnet.appmanager.util.AMSecurityUtil;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class GeneratePDF {

	/** Writes a titled table as a PDF file into the report files folder and returns its path. */
	public static String generateReportFile(String title, List<String> columns, List<List<Object>> rows) throws Exception {
		File folder = new File(AMSecurityUtil.AMFolders.REPORT_FILES_FOLDER.getCanonicalPath());
		folder.mkdirs();
		File file = File.createTempFile("report_", ".pdf", folder);
		Document document = new Document(PageSize.A4.rotate());
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph(title));
		PdfPTable table = new PdfPTable(columns.size());
		table.setHeaderRows(1);
		columns.forEach(table::addCell);
		for (List<Object> row : rows) {
			row.forEach(value -> table.addCell(value == null ? "" : value.toString()));
		}
		document.add(table);
		document.close();
		return file.getAbsolutePath();
	}
}
