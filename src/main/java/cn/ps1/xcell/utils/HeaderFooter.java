/*
 * Draws a footer on every PDF page as iText page events. Each page's text is centred at the bottom
 * of the writer's "art" box, which must be set. One shared template, placed right after that text
 * on every page, gets the total only when the document closes, so all pages show the final count.
 */
package cn.ps1.xcell.utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page numbers at the foot of each page: Config.footer1(page) there, and Config.footer2(total)
 * in a template that is filled in when the document closes.
 */
public class HeaderFooter extends PdfPageEventHelper {
	private static final float SIZE = 9;
	private final Font font = new Font(StyleUtil.baseFont(""), SIZE);
	private PdfTemplate total;

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		// Made once at open; every page adds this same template, so the text written into it at
		// close shows on all of them.
		total = writer.getDirectContent().createTemplate(60, SIZE * 2);
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		Rectangle box = writer.getBoxSize("art");
		String text = Config.footer1(writer.getPageNumber());
		float width = font.getBaseFont().getWidthPoint(text, SIZE);
		float x = (box.getLeft() + box.getRight() - width) / 2;
		float y = box.getBottom() + SIZE;
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(text, font), x, y, 0);
		// The template sits SIZE/2 below y and its text is drawn SIZE/2 up inside it, so both
		// texts share the baseline y.
		writer.getDirectContent().addTemplate(total, x + width, y - SIZE / 2);
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		// At close the page number is one past the last page, hence the minus one.
		String text = Config.footer2(writer.getPageNumber() - 1);
		ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase(text, font), 0, SIZE / 2, 0);
	}
}
