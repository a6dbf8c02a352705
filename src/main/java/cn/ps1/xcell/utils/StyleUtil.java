/*
 * Maps the style of one .xlsx cell to the iText settings for drawing that cell in a PDF table: its
 * font, horizontal and vertical alignment, border sides, and fill and border colours. Each
 * instance is bound to one workbook and one cell's style. The static font cache is shared by all
 * instances and by HeaderFooter.
 */
package cn.ps1.xcell.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder.BorderSide;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;

/**
 * The style of an Excel cell in iText terms: font, alignments, border sides and colours.
 */
public class StyleUtil {
	/**
	 * Keyed by the chosen font file path or by STSong-Light, so each BaseFont is built once and
	 * then reused.
	 */
	private static final Map<String, BaseFont> FONTS = new ConcurrentHashMap<>();
	private final Workbook workbook;
	private final XSSFCellStyle style;

	public StyleUtil(Workbook workbook, Cell cell) {
		this.workbook = workbook;
		// The cast requires an XSSF (.xlsx) cell; a cell from another workbook type throws
		// ClassCastException here.
		this.style = (XSSFCellStyle) cell.getCellStyle();
	}

	/** The font file Config.fontPath(fontName + ".ttf") when it exists, else STSong-Light. */
	public static BaseFont baseFont(String fontName) {
		String path = Config.fontPath(fontName + ".ttf");
		String key = new File(path).isFile() ? path : "STSong-Light";
		return FONTS.computeIfAbsent(key, k -> {
			try {
				// A font file is embedded with Identity-H encoding; STSong-Light is iText's
				// built-in Asian font, used with UniGB-UCS2-H and not embedded.
				return k.equals(path) ? BaseFont.createFont(k, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
						: BaseFont.createFont(k, "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
			} catch (DocumentException e) {
				// Wrapped unchecked because computeIfAbsent's function can't throw checked
				// exceptions; a failed creation leaves nothing in the cache.
				throw new IllegalStateException(e);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	public Font getPdfFont() {
		XSSFFont xf = (XSSFFont) workbook.getFontAt(style.getFontIndex());
		// Each Excel flag adds its iText bit: bold and underlined gives BOLD | UNDERLINE, and any
		// underline kind counts.
		int fontStyle = (xf.getBold() ? Font.BOLD : 0) | (xf.getItalic() ? Font.ITALIC : 0)
				| (xf.getUnderline() != 0 ? Font.UNDERLINE : 0) | (xf.getStrikeout() ? Font.STRIKETHRU : 0);
		return new Font(baseFont(xf.getFontName()), xf.getFontHeightInPoints(), fontStyle, color(xf.getXSSFColor()));
	}

	public int getPdfHAlign() {
		switch (style.getAlignment()) {
		case CENTER:
		case CENTER_SELECTION:
			return Element.ALIGN_CENTER;
		case RIGHT:
			return Element.ALIGN_RIGHT;
		case JUSTIFY:
			return Element.ALIGN_JUSTIFIED;
		// GENERAL, LEFT, FILL and DISTRIBUTED all fall to left.
		default:
			return Element.ALIGN_LEFT;
		}
	}

	public int getPdfVAlign() {
		switch (style.getVerticalAlignment()) {
		case TOP:
			return Element.ALIGN_TOP;
		case CENTER:
			return Element.ALIGN_MIDDLE;
		// BOTTOM, JUSTIFY and DISTRIBUTED all map to bottom.
		default:
			return Element.ALIGN_BOTTOM;
		}
	}

	/** The sides that have a border, as Rectangle flags. */
	public int getPdfBorder() {
		// Any style but NONE counts as a border; thickness and dash pattern are not carried over.
		return (style.getBorderLeft() != BorderStyle.NONE ? Rectangle.LEFT : 0)
				| (style.getBorderRight() != BorderStyle.NONE ? Rectangle.RIGHT : 0)
				| (style.getBorderTop() != BorderStyle.NONE ? Rectangle.TOP : 0)
				| (style.getBorderBottom() != BorderStyle.NONE ? Rectangle.BOTTOM : 0);
	}

	/** The cell's solid fill as its background. */
	public void setCellRGBA(PdfPCell pdfCell) {
		// Only solid fills are copied; other patterns leave the PDF cell's background as it was.
		if (style.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
			pdfCell.setBackgroundColor(color(style.getFillForegroundXSSFColor()));
		}
	}

	public void setLeftRGBA(PdfPCell pdfCell) {
		pdfCell.setBorderColorLeft(sideColor(pdfCell, BorderSide.LEFT));
	}

	public void setRightRGBA(PdfPCell pdfCell) {
		pdfCell.setBorderColorRight(sideColor(pdfCell, BorderSide.RIGHT));
	}

	public void setTopRGBA(PdfPCell pdfCell) {
		pdfCell.setBorderColorTop(sideColor(pdfCell, BorderSide.TOP));
	}

	public void setBottomRGBA(PdfPCell pdfCell) {
		pdfCell.setBorderColorBottom(sideColor(pdfCell, BorderSide.BOTTOM));
	}

	/** A side's colour; iText draws it only with variable borders, so a colour turns them on. */
	private BaseColor sideColor(PdfPCell pdfCell, BorderSide side) {
		BaseColor c = color(style.getBorderColor(side));
		// Once on, it stays on: a side without a colour never turns variable borders off again.
		pdfCell.setUseVariableBorders(pdfCell.isUseVariableBorders() || c != null);
		return c;
	}

	/** An Excel colour in iText; no colour (or one without RGB) gives null, iText's default. */
	private static BaseColor color(XSSFColor color) {
		byte[] rgb = color == null ? null : color.getRGBWithTint();
		// The & 0xFF turns Java's signed bytes into 0 to 255, so byte -1 becomes 255; the tint is
		// applied before this.
		return rgb == null ? null : new BaseColor(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
	}
}
