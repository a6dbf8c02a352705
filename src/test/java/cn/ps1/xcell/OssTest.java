/*
 * Runs the file routes and AliOssService in OSS mode. Each test sets xcell.file.canal to OSS
 * first, and afterwards clears that property and the bucket name, so later tests run with both
 * unset. The first test uploads a template and a file over HTTP, checks that the bytes land in the
 * bucket, prints from the uploaded template and checks company scoping and deletion. The second
 * test drives the service's object calls directly in a bucket of its own and removes everything it
 * made.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import cn.ps1.xcell.service.AliOssService;
import cn.ps1.xcell.service.QuotaService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

/** OSS mode, against the stand-in that stubs/start.sh starts (stubs/OssStub.java). */
class OssTest extends MvcTest {
	@Autowired
	private AliOssService oss;
	@Autowired
	private QuotaService quota;

	@BeforeEach
	void useOss() {
		System.setProperty("xcell.file.canal", "OSS");
	}

	@AfterEach
	void useDisk() {
		// Cleared after every test so the OSS mode and the test bucket name do not carry over to
		// other tests in the same JVM.
		System.clearProperty("xcell.file.canal");
		System.clearProperty("xcell.file.aliy.bucket");
	}

	private byte[] body(RequestBuilder req) throws Exception {
		// Returns the raw response bytes whatever the status, so a refusal arrives as an error
		// JSON body that the asserts search.
		return mvc.perform(req).andReturn().getResponse().getContentAsByteArray();
	}

	@Test
	void templatesAndFilesGoThroughTheBucket() throws Exception {
		byte[] xlsx = Xlsx.report();
		String info = new String(body(multipart("/xcell/uploadTemplFile").file(new MockMultipartFile("file", "r.xlsx", null, xlsx))
				.param("json", "{\"templId\":\"oss.t\"}").header("userId", "u1").header("userComp", "c1")), StandardCharsets.UTF_8);
		// Pulls templFile out of the JSON answer. The pattern has .* on both sides and must match
		// the whole text; otherwise replaceAll returns info unchanged.
		String file = info.replaceAll(".*\"templFile\":\"([^\"]+)\".*", "$1");
		// The object stored in the bucket under that key equals the uploaded bytes.
		assertArrayEquals(xlsx, oss.getInpObjectT(file));
		saveTempl("{\"templId\":\"oss.t\",\"templName\":\"云\",\"templFile\":\"" + file + "\",\"templHost\":\"" + HOST + "\"}");
		// Prints one row from the data host through the uploaded template; the first page starts
		// with the name 云 that fills {templName}.
		assertTrue(Xlsx.pages(body(json("getXcellPdf", "c1", "{\"templId\":\"oss.t\",\"templUri\":\"rows?n=1\"}"))).get(0).startsWith("云\n"));
		// A template row owned by '9' whose file is the bundled report under /WEB-INF. REPLACE
		// INTO lets reruns overwrite the same id. The next line checks that company c2 can print
		// it.
		jdbc.update("REPLACE INTO TEMPL (templId, templOwner, templName, templFile, templHost) VALUES ('oss.sys', '9', '系统', '/WEB-INF/templ/report.xlsx', ?)", HOST);
		// The first sheet row is the merged title: 系统 followed by two empty cells, joined as 系统||.
		assertEquals("系统||", Xlsx.rows(body(json("getXcellExcel", "c2", "{\"templId\":\"oss.sys\",\"templUri\":\"rows?n=1\"}"))).get(0));

		// With the same file key, company c1 gets its bytes back, while c2 is answered
		// fileNotExist.
		assertArrayEquals(xlsx, body(get("/xcell/downTempl").param("templFile", file).param("templName", "r").header("userComp", "c1")));
		assertTrue(new String(body(get("/xcell/downTempl").param("templFile", file).param("templName", "r").header("userComp", "c2")))
				.contains("fileNotExist")); // another company's template
		// With templOwner 9 and a /WEB-INF path, the answer is the bundled file as it lies in the
		// webapp, read here from the source tree.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/templ/report.xlsx")), body(json("downTempl", "c1",
				"{\"templFile\":\"/WEB-INF/templ/report.xlsx\",\"templName\":\"系统\",\"templOwner\":\"9\"}")));

		// Uploads the xlsx bytes under a .pdf name and pulls xfileId out of the answer in the same
		// way as templFile above.
		String id = new String(body(multipart("/xcell/uploadFile").file(new MockMultipartFile("file", "a.pdf", null, xlsx))
				.param("json", "{\"xfileApp\":\"oss\"}").header("userId", "u1").header("userComp", "c1")), StandardCharsets.UTF_8)
				.replaceAll(".*\"xfileId\":\"([^\"]+)\".*", "$1");
		// Each of the three download routes returns the same stored bytes.
		for (String job : new String[] { "downFile", "previewFile", "getTmpFile" }) {
			assertArrayEquals(xlsx, body(get("/xcell/" + job).param("xfileId", id)), job);
		}
		// Deleted through the service; status "1" means the record went.
		assertEquals("1", quota.delXfile(new HashMap<>(Map.of("xfileId", id))).get("status"));
		for (String param : new String[] { "xfileId", "none" }) { // the file just deleted, and no id
			assertTrue(new String(body(get("/xcell/downFile").param(param, id))).contains("fileNotExist"));
		}
		// A template record whose file was never written; printing it answers fileNotExist.
		saveTempl("{\"templId\":\"oss.none\",\"templFile\":\"target/templ/c1/none.xlsx\"}");
		assertTrue(new String(body(json("getXcellPdf", "c1", "{\"templId\":\"oss.none\"}"))).contains("fileNotExist"));
	}

	@Test
	void aliOssServiceCallsWorkAgainstTheStandIn() throws Exception {
		// A bucket name used by this test only and cleared in useDisk.
		System.setProperty("xcell.file.aliy.bucket", "xcell-test");
		oss.createBucket();
		// The toString of listBuckets shows each bucket as " - name".
		assertTrue(oss.listBuckets().toString().contains(" - xcell-test"));
		oss.putObject(new ByteArrayInputStream("one".getBytes()), "a/one.txt");
		oss.putObject(new MockMultipartFile("f", "two".getBytes()), "two.txt");
		oss.putObjectString("three", "three.txt");
		// putObjectT stores under files/, as the listing below shows files/four.txt.
		oss.putObjectT(new ByteArrayInputStream("four".getBytes()), "four.txt");
		oss.copyObject("two.txt", "copy.txt");
		// updateObject moves the object: three.txt is absent from the listing, and moved.txt holds
		// its 5 bytes.
		oss.updateObject("three.txt", "moved.txt");
		oss.deleteObject("a/one.txt");
		// Sorted by key with sizes in bytes; a/one.txt was deleted, and copy.txt and two.txt each
		// hold "two".
		assertEquals("[ - copy.txt  (size = 3),  - files/four.txt  (size = 4),  - moved.txt  (size = 5),  - two.txt  (size = 3)]",
				oss.listObjects().toString());
		assertEquals("two", new String(oss.getInpObject("copy.txt")));
		// getObject is given the plain key four.txt, reads files/four.txt, writes it to the local
		// path and returns that path.
		assertEquals("four", Files.readString(Paths.get(oss.getObject("four.txt", "target/oss-get/four.txt"))));
		// No assertion follows; the call only has to return.
		oss.restoreObject("moved.txt");
		// A presigned URL: endpoint, bucket and key, then the Expires query.
		assertTrue(oss.findObjectURL("two.txt").toString().startsWith("http://localhost:9000/xcell-test/two.txt?Expires="));
		// Every remaining key is removed first, because the server refuses to delete a bucket that
		// still holds keys.
		for (String key : new String[] { "copy.txt", "files/four.txt", "moved.txt", "two.txt" }) {
			oss.deleteObject(key);
		}
		oss.deleteBucket();
		assertFalse(oss.listBuckets().toString().contains("xcell-test"));
	}
}
