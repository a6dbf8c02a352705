package cn.ps1.aolai.utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The first sheet of an .xlsx workbook, with the row and cell helpers that filling a template needs.
 */
public class XlsxUtil {
	private static final DataFormatter FORMATTER = new DataFormatter();
	private String file;
	/**
	 * Kept so initWorkbook can reload a workbook made from a stream, since the stream can be read
	 * only once.
	 */
	private byte[] bytes;
	private Workbook workbook;
	private Sheet sheet;

	public XlsxUtil() {
	}

	public XlsxUtil(String file) {
		this.file = file;
		initWorkbook();
	}

	public XlsxUtil(InputStream inp) {
		try {
			bytes = inp.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		initWorkbook();
	}

	/** Loads the workbook from the file or stream given to the constructor, again. */
	public void initWorkbook() {
		// Replaces the loaded workbook, so edits made to it are lost.
		try (InputStream inp = file == null ? new ByteArrayInputStream(bytes) : new FileInputStream(file)) {
			initWorkbook(inp);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void initWorkbook(InputStream inp) {
		try {
			workbook = new XSSFWorkbook(inp);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sheet = workbook.getSheetAt(0);
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public int getMaxRowNum() {
		return sheet.getLastRowNum();
	}

	public Row getRow(int rowNum) {
		return sheet.getRow(rowNum);
	}

	/** The cell's text as Excel shows it; "" for no cell. */
	public String getCellValue(Cell cell) {
		// The cell's number format is applied. Without an evaluator a formula cell shows its
		// formula, not its result.
		return cell == null ? "" : FORMATTER.formatCellValue(cell);
	}

	/** The largest cell index in rows 0 to maxRow. */
	public int getMaxColNum(int maxRow) {
		int max = 0;
		for (int i = 0; i <= maxRow; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				// getLastCellNum is one past the last cell, and -1 for a row with no cells, so
				// that row adds nothing. No rows give 0.
				max = Math.max(max, row.getLastCellNum() - 1);
			}
		}
		return max;
	}

	/** The widths of the first cols columns, in pixels. */
	public float[] getColWidth(int cols) {
		float[] widths = new float[cols];
		for (int j = 0; j < cols; j++) {
			widths[j] = sheet.getColumnWidthInPixels(j);
		}
		return widths;
	}

	/** Moves rows startRow to endRow down by n rows (up when n is negative). */
	public void shiftRows(int startRow, int endRow, int n) {
		// Row heights move with the rows.
		sheet.shiftRows(startRow, endRow, n, true, false);
	}

	/** Makes row newRow a blank copy of row fromRow: its height and each cell's style. */
	public void cloneBlankRow(int newRow, int fromRow) {
		Row from = sheet.getRow(fromRow);
		// Replaces any row already at newRow. fromRow must exist.
		Row row = sheet.createRow(newRow);
		row.setHeight(from.getHeight());
		for (Cell cell : from) {
			row.createCell(cell.getColumnIndex()).setCellStyle(cell.getCellStyle());
		}
	}

	/** Removes rows startRow to startRow + rows - 1 and moves the rows below them up. */
	public void removeExcelRow(int startRow, int rows) {
		// Walked backwards so that removing region n does not shift the ones still to check.
		// Regions only partly inside the removed rows stay.
		for (int n = sheet.getNumMergedRegions() - 1; n >= 0; n--) {
			CellRangeAddress region = sheet.getMergedRegion(n);
			if (region.getFirstRow() >= startRow && region.getLastRow() < startRow + rows) {
				sheet.removeMergedRegion(n);
			}
		}
		for (int i = startRow; i < startRow + rows; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				// removeRow leaves an empty gap; the shift below closes it.
				sheet.removeRow(row);
			}
		}
		// Nothing below the removed rows means nothing to move up.
		if (startRow + rows <= sheet.getLastRowNum()) {
			shiftRows(startRow + rows, sheet.getLastRowNum(), -rows);
		}
	}

	/** Puts a PNG or JPEG picture over the cell. */
	public void drawImage(Cell cell, byte[] img) {
		ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
		anchor.setCol1(cell.getColumnIndex());
		anchor.setRow1(cell.getRowIndex());
		anchor.setCol2(cell.getColumnIndex() + 1);
		// The anchor runs from this cell's corner to the next cell's, so the picture is stretched
		// to the cell.
		anchor.setRow2(cell.getRowIndex() + 1);
		int pic = workbook.addPicture(img, Workbook.PICTURE_TYPE_PNG);
		sheet.createDrawingPatriarch().createPicture(anchor, pic);
	}

	/**
	 * One map a row from startRow on, each key of header holding the text in the column that
	 * header gives it.
	 */
	public List<Map<String, String>> getDataByRow(int startRow, Map<String, Integer> header) {
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			// Missing rows are skipped, so a list index is not a row offset.
			if (row == null) {
				continue;
			}
			Map<String, String> map = new HashMap<>();
			for (Map.Entry<String, Integer> e : header.entrySet()) {
				// A missing cell gives "".
				map.put(e.getKey(), getCellValue(row.getCell(e.getValue())));
			}
			list.add(map);
		}
		return list;
	}

	public void writeExcel(String file) {
		try (OutputStream out = new FileOutputStream(file)) {
			writeExcel(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeExcel(OutputStream out) throws IOException {
		workbook.write(out);
	}
}
