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
		return mvc.perform(multipart("/xcell/uploadFile").file(new MockMultipartFile("file", name, null, new byte[kb * 1024]))
				.param("json", "{\"xfileApp\":\"qa\"}").header("userId", "u1").header("userComp", comp));
	}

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
		assertEquals("1", quota.addQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 100, "spaceSize", 10)).get("status"));
		upload(comp, "a.pdf", 3).andExpect(jsonPath("$.status").value("1"));
		upload(comp, "b.txt", 5).andExpect(jsonPath("$.info.xfileId").exists());
		assertEquals("92", quota.getQuotaInfo(map("spaceApp", "qa", "spaceComp", comp)).get("spaceFree"));
		upload(comp, "c.pdf", 11).andExpect(jsonPath("$.info").value("fileTooLarge"));
		upload(comp, "c.exe", 1).andExpect(jsonPath("$.info").value("errorFileType"));
		quota.setQuotaInfo(map("spaceApp", "qa", "spaceComp", comp, "spaceQuota", 2, "spaceSize", null));
		upload(comp, "d.pdf", 3).andExpect(jsonPath("$.info").value("lowDiskSpace"));
		upload("q.none", "e.pdf", 10 * 1024 + 1).andExpect(jsonPath("$.info").value("fileTooLarge"));
	}
}
