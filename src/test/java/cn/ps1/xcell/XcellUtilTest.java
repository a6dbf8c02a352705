/*
 * Drives XcellUtil without Spring. print writes a template to a temp file and builds a full page
 * spec that defaults to 210 by 297 unrotated, 20 rows a page and no margins. It applies name/value
 * overrides and reads back each page's text with whitespace runs collapsed to one space. The tests
 * count the "#" marker cells to see how many detail rows a page holds.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.ps1.xcell.utils.XcellUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XcellUtilTest {

	/** The text of each page that the template prints for n rows with the given TEMPL settings. */
	private static List<String> print(byte[] templ, int n, String... settings) throws Exception {
		Path file = Files.createTempFile("templ", ".xlsx");
		Files.write(file, templ);
		Map<String, String> spec = new HashMap<>(Map.of("templWidth", "210", "templHeight", "297", "templSplit", "1",
				"templRotate", "0", "templPadding", "0", "templFilling", "0", "templPage", "0", "templRowNum", "20",
				"templScope", "1", "templLeft", "0"));
		// Map.of takes at most ten pairs and the first call uses all ten, so the three margins are
		// added here.
		spec.putAll(Map.of("templRight", "0", "templTop", "0", "templBottom", "0"));
		// settings alternate name and value; an odd count throws.
		for (int i = 0; i < settings.length; i += 2) {
			spec.put(settings[i], settings[i + 1]);
		}
		XcellUtil xcell = new XcellUtil(file.toString(), new HashMap<>(Map.of("templName", "T")), records(n));
		// The spec is set after construction and before writePdf.
		xcell.setPageSpec(spec);
		return pages(xcell);
	}

	/** One map {"rows": [n1, n2, ...]}, each row {"name":"nI","amount":"I"}. */
	private static List<Map<String, List<Map<String, String>>>> records(int n) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			rows.add(new HashMap<>(Map.of("name", "n" + i, "amount", "" + i)));
		}
		List<Map<String, List<Map<String, String>>>> list = new ArrayList<>();
		// One record map whose "rows" list the {$rows.…} cells walk.
		list.add(new HashMap<>(Map.of("rows", rows)));
		return list;
	}

	private static List<String> pages(XcellUtil xcell) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xcell.writePdf(out);
		List<String> pages = new ArrayList<>();
		// Line breaks and gaps compare as single spaces.
		Xlsx.pages(out.toByteArray()).forEach(page -> pages.add(page.replaceAll("\\s+", " ")));
		return pages;
	}

	private static byte[] marked() throws Exception {
		// Row 1 prints a name and a "#" marker for each detail row, and row 2 prints the sum.
		return Xlsx.of(new String[] { "{templName}" }, new String[] { "{$rows.name}", "#" },
				new String[] { "{amount.tosum('amount')}" });
	}

	@Test
	void pagesHoldRowNumRowsAndFillingTopsUpTheLast() throws Exception {
		List<String> pages = print(marked(), 45, "templFilling", "1");
		assertEquals(3, pages.size());
		// The limit -1 keeps trailing empty parts, so the part count minus one is the number of
		// "#" markers.
		assertEquals(20, pages.get(0).split("#", -1).length - 1);
		// With filling on, the last page, which holds 5 rows, is topped up to 20 markers.
		assertEquals(20, pages.get(2).split("#", -1).length - 1);
		assertEquals("T n41 # n42", pages.get(2).substring(0, 11));
		// The sum 1 + … + 45 = 1035 is the last word of page 3.
		assertEquals("1035.0", pages.get(2).substring(pages.get(2).lastIndexOf(' ') + 1));
		// Without filling, the last page holds only rows 41 to 45.
		assertEquals(5, print(marked(), 45).get(2).split("#", -1).length - 1);
		// templRowNum 0 puts all 45 rows on one page.
		assertEquals(1, print(marked(), 45, "templRowNum", "0").size());
	}

	@Test
	void scopeTwoFillsTwoTemplateRowsForEachRecord() throws Exception {
		byte[] templ = Xlsx.of(new String[] { "{templName}" }, new String[] { "{$rows.name}" },
				new String[] { "{$rows.amount}", "x" }, new String[] { "end" });
		// Each record fills two template rows, the name and then the amount with x, before end
		// prints once.
		assertEquals(List.of("T n1 1 x n2 2 x n3 3 x end"), print(templ, 3, "templScope", "2"));
		// With 4 rows a page and 2 template rows per record, 3 records need 6 rows, and the test
		// expects 2 pages.
		assertEquals(2, print(templ, 3, "templScope", "2", "templRowNum", "4").size());
	}

	@Test
	void rowsAfterAbsentRowsArePrinted() throws Exception {
		// Template rows 1 to 3 do not exist; the row after them still prints.
		assertEquals(List.of("T end"), print(Xlsx.of(new String[] { "{templName}" }, null, null, null, new String[] { "end" }), 1));
	}

	@Test
	void aTemplateReadFromAStreamIsReloadedForEachPage() throws Exception {
		XcellUtil xcell = new XcellUtil(new ByteArrayInputStream(marked()), new HashMap<>(Map.of("templName", "T")), records(3));
		// With setPageRows(2, 1) the 3 records print on 2 pages; the second starts with n3, so the
		// stream's template is used again for that page.
		xcell.setPageRows(2, 1);
		List<String> pages = pages(xcell);
		assertEquals(2, pages.size());
		assertEquals("T n3 #", pages.get(1).substring(0, 6));
	}
}
