/*
 * Prints reports end to end through the /xcell routes. A @BeforeAll writes the generated report
 * template to target/templ/test. Each test saves a TEMPL record for company c1 that points at it,
 * with templHost set to the data host. The print job then fetches templUri from that host and
 * fills the template. Results are read back as sheet rows or PDF page text through Xlsx, and the
 * last test calls XcellService.readExcelData directly.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.ps1.xcell.service.XcellService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.itextpdf.text.pdf.PdfReader;

class PrintTest extends MvcTest {
	@Autowired
	private XcellService xcell;

	@BeforeAll
	static void writeTemplate() throws Exception {
		// The tests rely on templFile values such as test/report.xlsx and c1/up/report.xlsx
		// resolving under target/templ.
		Files.createDirectories(Paths.get("target/templ/test"));
		Files.write(Paths.get("target/templ/test/report.xlsx"), Xlsx.report());
	}

	private byte[] print(String job, String body) throws Exception {
		// Raw answer bytes whatever the status, always sent as company c1.
		return mvc.perform(json(job, "c1", body)).andReturn().getResponse().getContentAsByteArray();
	}

	@Test
	void getXcellExcelFillsHeadDetailRowsAndTotals() throws Exception {
		saveTempl("{\"templId\":\"print.x\",\"templName\":\"报表\",\"templFile\":\"test/report.xlsx\",\"templHost\":\"" + HOST + "\"}");
		byte[] xlsx = print("getXcellExcel", "{\"templId\":\"print.x\",\"templUri\":\"rows?n=3\"}");
		// An amount of "1" through tomoney('') prints 1.00, the date 20261201 through todate('')
		// prints 2026-12-01, and the total row sums 1 + 2 + 3 = 6.0.
		assertEquals(List.of("报表||", "姓名|金额|日期", "n1|1.00|2026-12-01", "n2|2.00|2026-12-01", "n3|3.00|2026-12-01",
				"合计|6.0|"), Xlsx.rows(xlsx));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) { // the QR picture at the qrcode() cell
			XSSFClientAnchor at = ((XSSFPicture) wb.getSheetAt(0).getDrawingPatriarch().getShapes().get(0)).getClientAnchor();
			// Template rows are title 0, header 1, detail 2 and total 3. Three detail rows push
			// the total to row 5, and column 2 is its qrcode() cell.
			assertEquals(List.of(5, 2), List.of(at.getRow1(), (int) at.getCol1()));
		}
	}

	@Test
	void getXcellPdfHonoursThePageSettings() throws Exception {
		// 20 rows a page, with filling, templPage, rotation and a left margin of 20.
		saveTempl("{\"templId\":\"print.p\",\"templName\":\"报表\",\"templFile\":\"test/report.xlsx\",\"templHost\":\"" + HOST
				+ "\",\"templRowNum\":\"20\",\"templFilling\":\"1\",\"templPage\":\"1\",\"templRotate\":\"1\",\"templLeft\":\"20\"}");
		byte[] pdf = print("getXcellPdf", "{\"templId\":\"print.p\",\"templUri\":\"rows?n=45\"}");
		// Rotated A4 is 842 points wide (the 297 mm side), checked within 1 point.
		assertEquals(842, new PdfReader(pdf).getPageSizeWithRotation(1).getWidth(), 1); // A4, rotated
		List<String> pages = Xlsx.pages(pdf);
		// 45 rows at 20 a page make 3 pages, so the third starts at n41.
		assertEquals(3, pages.size());
		assertTrue(pages.get(2).startsWith("报表\n姓名 金额 日期\nn41 41.00 2026-12-01"), pages.get(2));
		// The last page ends with its number out of the total.
		assertTrue(pages.get(2).endsWith("第 3 页 /共 3 页"), pages.get(2));
	}

	@Test
	void anUnknownTemplateAnswersAFailure() throws Exception {
		// A templId with no record answers status "0" instead of a file.
		mvc.perform(json("getXcellPdf", "c1", "{\"templId\":\"print.none\"}")).andExpect(jsonPath("$.status").value("0"));
	}

	@Test
	void uploadTemplFileWritesTheTemplateThatIsThenPrinted() throws Exception {
		saveTempl("{\"templId\":\"print.u\",\"templName\":\"上传\",\"templFile\":\"c1/up/report.xlsx\",\"templHost\":\"" + HOST + "\"}");
		// Removed first, so the print below can only succeed from the file this upload writes.
		Files.deleteIfExists(Paths.get("target/templ/c1/up/report.xlsx"));
		for (String id : new String[] { "print.u", "print.none" }) { // a template without a record is refused
			mvc.perform(multipart("/xcell/uploadTemplFile").file(new MockMultipartFile("file", "report.xlsx", null, Xlsx.report()))
					.param("json", "{\"templId\":\"" + id + "\"}").header("userId", "u1").header("userComp", "c1"))
					.andExpect(jsonPath("$.status").value(id.equals("print.u") ? "1" : "0"));
		}
		List<String> pages = Xlsx.pages(print("getXcellPdf", "{\"templId\":\"print.u\",\"templUri\":\"rows?n=2\"}"));
		assertTrue(pages.get(0).startsWith("上传\n姓名 金额 日期\nn1 1.00"), pages.get(0));
	}

	@Test
	void getDownLoadPdfStoresThePdfThatDownFileReturns() throws Exception {
		saveTempl("{\"templId\":\"print.d\",\"templName\":\"存档\",\"templFile\":\"test/report.xlsx\",\"templHost\":\"" + HOST + "\"}");
		// The first pass sends templDown 1 without templUri, the second fetches two rows. The
		// check at the end expects the first PDF to start at the header 姓名, without the title.
		for (String body : new String[] { "\"templDown\":\"1\"", "\"templUri\":\"rows?n=2\"" }) {
			String info = mvc.perform(json("getDownLoadPdf", "c1", "{\"templId\":\"print.d\"," + body + "}"))
					.andExpect(jsonPath("$.status").value("1")).andExpect(jsonPath("$.info.xfileName").exists())
					.andReturn().getResponse().getContentAsString();
			// xfileId is pulled out of the whole JSON answer by regex.
			String id = info.replaceAll(".*\"xfileId\":\"([^\"]+)\".*", "$1");
			byte[] pdf = mvc.perform(get("/xcell/downFile").param("xfileId", id)).andReturn().getResponse().getContentAsByteArray();
			assertTrue(Xlsx.pages(pdf).get(0).startsWith(body.contains("rows") ? "存档\n姓名" : "姓名"));
		}
	}

	@Test
	void readExcelDataReadsTheRowsOfAnUpload() throws Exception {
		// A title row, then two data rows; Xlsx.of merges the title over three columns.
		byte[] xlsx = Xlsx.of(new String[] { "title" }, new String[] { "a", "1" }, new String[] { "b", "2" });
		// Start row 1 skips the title, and the map names each column index, so column 0 becomes
		// name and column 1 becomes qty.
		List<Map<String, String>> rows = xcell.readExcelData(new MockMultipartFile("f", xlsx), 1,
				Map.of("name", 0, "qty", 1));
		assertEquals(List.of(Map.of("name", "a", "qty", "1"), Map.of("name", "b", "qty", "2")), rows);
	}
}
