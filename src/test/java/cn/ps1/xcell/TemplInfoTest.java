package cn.ps1.xcell;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class TemplInfoTest extends MvcTest {

	@Test
	void getTemplInfoReadsSystemTemplatesAndTheCompanysOwn() throws Exception {
		jdbc.update("REPLACE INTO TEMPL (templId, templOwner, templName) VALUES ('sys.t', '9', '系统'), ('own.t', '8.c1', 'own')");
		mvc.perform(json("getTemplInfo", "c2", "{\"templId\":\"sys.t\"}"))
				.andExpect(jsonPath("$.status").value("1")).andExpect(jsonPath("$.info.templName").value("系统"))
				.andExpect(jsonPath("$.info.templRowNum").value("30"));
		mvc.perform(json("getTemplInfo", "c1", "{\"templId\":\"own.t\"}")).andExpect(jsonPath("$.status").value("1"));
		mvc.perform(json("getTemplInfo", "c2", "{\"templId\":\"own.t\"}"))
				.andExpect(jsonPath("$.info").value("invalidParams"));
		mvc.perform(json("getTemplInfo", "c1", "{}")).andExpect(jsonPath("$.info").value("invalidParams"));
	}
}
