/*
 * Checks upload quotas and file records, both over the /xcell routes and through QuotaService. The
 * quota tests use a new company name built from Digest.uuid8. upload sends a zero-filled file of
 * the given size in KB, as user u1, for app qa. The tests cover the refusals for size, type and
 * space, the round trip of a stored file through each download route, and deletion of a record
 * together with its file under target/files.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.ps1.aolai.utils.Digest;
import cn.ps1.xcell.service.QuotaService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

class QuotaTest extends MvcTest {
	@Autowired
	private QuotaService quota;

	private ResultActions upload(String comp, String name, int kb) throws Exception {
		// kb * 1024 zero bytes; only the file name tells the service the type.
		return mvc.perform(multipart("/xcell/uploadFile").file(new MockMultipartFile("file", name, null, new byte[kb * 1024]))
				.param("json", "{\"xfileApp\":\"qa\"}").header("userId", "u1").header("userComp", comp));
	}

	/**
	 * Builds a mutable map from key, value pairs. Values may be null, which Map.of would refuse
	 * (see the spaceSize null below); an odd argument count throws.
	 */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	void uploadFileKeepsSpaceFreeAndChecksTheQuota() throws Exception {
		String comp = "q" + Digest.uuid8();
		// Quota 100 and file limit 10, both in KB as the uploads below show.
		assertEquals("1", quota.addQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 100, "spaceSize", 10)).get("status"));
		upload(comp, "a.pdf", 3).andExpect(jsonPath("$.status").value("1"));
		upload(comp, "b.txt", 5).andExpect(jsonPath("$.info.xfileId").exists());
		// 100 - 3 - 5 = 92 KB free after the two uploads.
		assertEquals("92", quota.getQuotaInfo(map("spaceApp", "qa", "spaceComp", comp)).get("spaceFree"));
		// 11 KB is over the 10 KB file limit.
		upload(comp, "c.pdf", 11).andExpect(jsonPath("$.info").value("fileTooLarge"));
		// An .exe is refused by its type even at 1 KB.
		upload(comp, "c.exe", 1).andExpect(jsonPath("$.info").value("errorFileType"));
		// With 8 KB used, a quota of 12 leaves room for exactly 4 KB more.
		quota.setQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 12));
		upload(comp, "c.pdf", 4).andExpect(jsonPath("$.status").value("1"));
		upload(comp, "c.pdf", 1).andExpect(jsonPath("$.info").value("lowDiskSpace")); // 12 KB of 12 used
		// Quota 2 with 12 KB already used, and spaceSize set to null, so the 3 KB upload is
		// refused for space.
		quota.setQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 2, "spaceSize", null));
		upload(comp, "d.pdf", 3).andExpect(jsonPath("$.info").value("lowDiskSpace"));
		// A company with no quota record still meets a size limit: 10,241 KB, just over 10 MB, is
		// refused as too large.
		upload("q.none", "e.pdf", 10 * 1024 + 1).andExpect(jsonPath("$.info").value("fileTooLarge"));
	}

	@Test
	void storedFilesComeBackThroughEachRoute() throws Exception {
		// Stores a data: URL for app qa; the routes below must give back the text hello.
		String id = mvc.perform(json("upFileCode", "c1", "{\"xfileApp\":\"qa\",\"xfileName\":\"a.txt\",\"xfileCode\":\"data:text/plain;base64,aGVsbG8=\"}"))
				.andReturn().getResponse().getContentAsString().replaceAll(".*\"xfileId\":\"([^\"]+)\".*", "$1");
		for (String job : new String[] { "downFile", "previewFile", "getTmpFile" }) {
			mvc.perform(get("/xcell/" + job).param("xfileId", id)).andExpect(content().string("hello"));
		}
		// downFileCode returns the base64 without the data: prefix and names the file by its id
		// plus the original extension.
		mvc.perform(json("downFileCode", "c1", "{\"xfileId\":\"" + id + "\"}")).andExpect(jsonPath("$.info.fileCode").value("aGVsbG8="))
				.andExpect(jsonPath("$.info.fileName").value(id + ".txt"));
		// Sets the state to 2. Each list item needs xfileState, as the later call without it gets
		// invalidParams.
		mvc.perform(json("saveXfileList", "c1", "{\"xfileList\":[{\"xfileId\":\"" + id + "\",\"xfileState\":\"2\"}]}"))
				.andExpect(jsonPath("$.status").value("1"));
		mvc.perform(json("getXfileInfo", "c1", "{\"xfileId\":\"" + id + "\"}")).andExpect(jsonPath("$.xfileOrigin").value("a.txt"))
				.andExpect(jsonPath("$.xfileState").value("2"));
		// xfileType comes from the extension of the original name.
		mvc.perform(json("getXfileList", "c1", "{\"xfileId\":\"" + id + "\",\"xfileUser\":\"u1\"}")).andExpect(jsonPath("$[0].xfileType").value("txt"));

		mvc.perform(json("saveXfileList", "c1", "{\"xfileList\":[{\"xfileId\":\"" + id + "\"}]}")).andExpect(jsonPath("$.info").value("invalidParams"));
		// No xfileApp and an .exe name: the answer is invalidParams.
		mvc.perform(json("upFileCode", "c1", "{\"xfileName\":\"a.exe\",\"xfileCode\":\"aGVsbG8=\"}")).andExpect(jsonPath("$.info").value("invalidParams"));
		// For an unknown id, downFile answers fileNotExist JSON while getTmpFile answers an empty
		// body.
		mvc.perform(get("/xcell/downFile").param("xfileId", "u1_none")).andExpect(jsonPath("$.info").value("fileNotExist"));
		mvc.perform(get("/xcell/getTmpFile").param("xfileId", "u1_none")).andExpect(content().string(""));
	}

	@Test
	void quotaAndFileRecordsThroughTheServiceCalls() throws Exception {
		String comp = "q" + Digest.uuid8();
		// Without spaceQuota the record is refused.
		assertEquals("invalidParams", quota.addQuotaInfo(map("spaceApp", "qa", "spaceComp", comp)).get("info"));
		quota.addQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 50));
		assertEquals("1", quota.setQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 60)).get("status"));
		assertTrue(quota.getQuotaList(map("spaceApp", "qa")).stream().anyMatch(q -> q.get("spaceComp").equals(comp) && q.get("spaceQuota").equals("60")));
		// Without spaceApp the list is empty rather than every quota.
		assertTrue(quota.getQuotaList(map()).isEmpty());
		assertEquals("1", quota.delQuota(map("spaceApp", "qa", "spaceComp", comp)).get("status"));
		// After delQuota the company has no quota record, yet the upload below still succeeds.
		assertTrue(quota.getQuotaInfo(map("spaceApp", "qa", "spaceComp", comp)).isEmpty());

		String id = upload(comp, "f.txt", 1).andReturn().getResponse().getContentAsString().replaceAll(".*\"xfileId\":\"([^\"]+)\".*", "$1");
		assertEquals("1", quota.setXfileInfo(map("xfileId", id, "xfileState", "9")).get("status"));
		assertEquals("9", quota.getXfileInfo(map("xfileId", id)).get("xfileState"));
		// Files are stored as target/files/app/company/xfileDate/id.extension.
		String file = "target/files/qa/" + comp + "/" + quota.getXfileInfo(map("xfileId", id)).get("xfileDate") + "/" + id + ".txt";
		assertTrue(new java.io.File(file).isFile());
		assertEquals("1", quota.delXfile(map("xfileId", id)).get("status"));
		// delXfile removes both the record and the file on disk.
		assertTrue(quota.getXfileInfo(map("xfileId", id)).isEmpty() && !new java.io.File(file).exists());
	}
}
