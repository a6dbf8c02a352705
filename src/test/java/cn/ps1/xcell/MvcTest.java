package cn.ps1.xcell;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The program as its Spring XML joins it, with MockMvc in front. */
@SpringJUnitWebConfig(locations = "classpath:xcell.xml")
public abstract class MvcTest {
	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected JdbcTemplate jdbc;
	protected MockMvc mvc;

	@BeforeEach
	void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** A JSON POST to /xcell/{job} from user u1 of company comp. */
	protected static MockHttpServletRequestBuilder json(String job, String comp, String body) {
		return post("/xcell/" + job).header("userId", "u1").header("userComp", comp)
				.contentType(MediaType.APPLICATION_JSON).content(body);
	}
}
