package cn.ps1.xcell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** Small .xlsx templates for the tests, and the text of what the service prints. */
public final class Xlsx {
	/** Each row a list of cell texts, or null for no row; the first row is merged over three columns. */
	public static byte[] of(String[]... rows) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet();
			CellStyle style = wb.createCellStyle();
			style.setBorderBottom(BorderStyle.THIN);
			style.setBorderLeft(BorderStyle.THIN);
			for (int i = 0; i < rows.length; i++) {
				// A null leaves that row number absent, and rows() then skips it.
				if (rows[i] == null) {
					continue;
				}
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					// Every cell is a string cell, so numbers in templates are text.
					row.createCell(j).setCellValue(rows[i][j]);
					row.getCell(j).setCellStyle(style);
				}
			}
			// The title merge is always added, even when row 0 is null or shorter than three
			// cells.
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
			wb.write(out);
			return out.toByteArray();
		}
	}

	/** A report: a merged title, a header row, the detail row {$rows.name} etc., and a total row. */
	public static byte[] report() throws IOException {
		// The empty title cells make rows() read this row as "报表||".
		return of(new String[] { "{templName}", "", "" }, new String[] { "姓名", "金额", "日期" },
				new String[] { "{$rows.name}", "{$rows.amount.tomoney('')}", "{$rows.date.todate('')}" },
				new String[] { "合计", "{amount.tosum('amount')}", "{name.qrcode()}" });
	}

	/** The rows of the first sheet, each its cell texts joined by "|". */
	public static List<String> rows(byte[] xlsx) throws IOException {
		List<String> rows = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			// Iteration skips rows that were never created, and row.forEach skips absent cells.
			for (Row row : wb.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
				rows.add(String.join("|", cells));
			}
		}
		return rows;
	}

	/** The text of each page of a PDF. */
	public static List<String> pages(byte[] pdf) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		List<String> pages = new ArrayList<>();
		// PdfReader numbers pages from 1.
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			pages.add(PdfTextExtractor.getTextFromPage(reader, p));
		}
		return pages;
	}
}
