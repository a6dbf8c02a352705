/*
 * Checks how template records are scoped by company. Owner '9' marks a system template that any
 * company reads. '8.' plus a company id marks a company's own template, which other companies
 * cannot read, copy or effectively delete. Records are written directly with REPLACE INTO or
 * through updateTemplInfo as c1, then read, copied and deleted over the routes.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class TemplInfoTest extends MvcTest {

	@Test
	void getTemplInfoReadsSystemTemplatesAndTheCompanysOwn() throws Exception {
		// REPLACE INTO lets the test rerun on a database that already holds these ids.
		jdbc.update("REPLACE INTO TEMPL (templId, templOwner, templName) VALUES ('sys.t', '9', '系统'), ('own.t', '8.c1', 'own')");
		mvc.perform(json("getTemplInfo", "c2", "{\"templId\":\"sys.t\"}"))
				.andExpect(jsonPath("$.status").value("1")).andExpect(jsonPath("$.info.templName").value("系统"))
				.andExpect(jsonPath("$.info.templRowNum").value("30"));
		mvc.perform(json("getTemplInfo", "c1", "{\"templId\":\"own.t\"}")).andExpect(jsonPath("$.status").value("1"));
		mvc.perform(json("getTemplInfo", "c2", "{\"templId\":\"own.t\"}"))
				.andExpect(jsonPath("$.info").value("invalidParams"));
		mvc.perform(json("getTemplInfo", "c1", "{}")).andExpect(jsonPath("$.info").value("invalidParams"));
	}

	@Test
	void templatesAreSavedCopiedAndDeletedByTheirCompany() throws Exception {
		saveTempl("{\"templId\":\"rec.a\",\"templName\":\"one\"}");
		// Saving the same templId again updates the record in place.
		saveTempl("{\"templId\":\"rec.a\",\"templName\":\"two\",\"templRowNum\":\"15\"}");
		mvc.perform(json("copyTemplInfo", "c1", "{\"templId\":\"rec.b\",\"templPid\":\"rec.a\"}")).andExpect(jsonPath("$.status").value("1"));
		mvc.perform(json("getTemplInfo", "c1", "{\"templId\":\"rec.b\"}")).andExpect(jsonPath("$.info.templName").value("two"))
				.andExpect(jsonPath("$.info.templRowNum").value("15")).andExpect(jsonPath("$.info.templOwner").value("8.c1"));
		mvc.perform(json("copyTemplInfo", "c2", "{\"templId\":\"rec.c\",\"templPid\":\"rec.a\"}")).andExpect(jsonPath("$.info").value("invalidParams"));
		mvc.perform(json("copyTemplInfo", "c1", "{\"templId\":\"rec.c\"}")).andExpect(jsonPath("$.info").value("invalidParams"));
		mvc.perform(json("updateTemplInfo", "c1", "{\"templName\":\"x\"}")).andExpect(jsonPath("$.info").value("invalidParams"));

		// When c2 deletes c1's templates the answer is still status "1", but the count below shows
		// both rows remain.
		mvc.perform(json("delTemplInfo", "c2", "{\"templId\":\"rec.a,rec.b\"}")).andExpect(jsonPath("$.status").value("1"));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM TEMPL WHERE templId IN ('rec.a', 'rec.b')", Integer.class));
		mvc.perform(json("delTemplInfo", "c1", "{\"templId\":\"rec.a,rec.b\"}")).andExpect(jsonPath("$.status").value("1"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM TEMPL WHERE templId IN ('rec.a', 'rec.b')", Integer.class));
		mvc.perform(json("delTemplInfo", "c1", "{}")).andExpect(jsonPath("$.info").value("invalidParams"));
	}
}
