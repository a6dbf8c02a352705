/*
 * Base for the web tests. Each subclass runs against the Spring context loaded from xcell.xml and
 * gets a new MockMvc built from that context before each test. Subclasses reach the database
 * through jdbc. HOST is set once, when the class is initialised, by starting a local HTTP server
 * that every subclass in the JVM shares and points templHost at. The helpers post JSON jobs and
 * save templates as user u1.
 */
package cn.ps1.xcell;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.sun.net.httpserver.HttpServer;

/** The program as its Spring XML joins it, with MockMvc in front, and a report data host. */
@SpringJUnitWebConfig(locations = "classpath:xcell.xml")
public abstract class MvcTest {
	/** The data host: /rows?n=N answers N rows {"name":"n1","amount":"1","date":"20261201"}, ... */
	protected static final String HOST = dataHost();
	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected JdbcTemplate jdbc;
	protected MockMvc mvc;

	@BeforeEach
	void setUpMvc() {
		// Built before each test from the injected context, so no MockMvc is reused between tests.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** A JSON POST to /xcell/{job} from user u1 of company comp. */
	protected static MockHttpServletRequestBuilder json(String job, String comp, String body) {
		// The path is /xcell/ plus job, so json("getXcellPdf", "c1", body) posts to
		// /xcell/getXcellPdf; the two headers carry the caller's user and company.
		return post("/xcell/" + job).header("userId", "u1").header("userComp", comp)
				.contentType(MediaType.APPLICATION_JSON).content(body);
	}

	/** Saves a template of company c1 through updateTemplInfo: {"templId":...,...}. */
	protected void saveTempl(String body) throws Exception {
		// Fails the calling test unless the JSON answer has status "1"; the company is always c1.
		mvc.perform(json("updateTemplInfo", "c1", body)).andExpect(jsonPath("$.status").value("1"));
	}

	private static String dataHost() {
		try {
			// Port 0 lets the system pick a free port, read back below; backlog 0 asks for the
			// system default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/rows", ex -> {
				// Expects the query to be exactly n=N: substring(2) drops the "n=", so rows?n=3
				// yields 3 rows.
				int n = Integer.parseInt(ex.getRequestURI().getQuery().substring(2));
				StringBuilder sb = new StringBuilder("{\"status\":\"1\",\"info\":[");
				for (int i = 1; i <= n; i++) {
					// A comma goes before every row but the first, so n=2 gives two objects, n1
					// then n2, each with amount equal to its index.
					sb.append(i > 1 ? "," : "").append("{\"name\":\"n").append(i).append("\",\"amount\":\"").append(i)
							.append("\",\"date\":\"20261201\"}");
				}
				byte[] body = sb.append("]}").toString().getBytes(StandardCharsets.UTF_8);
				// The length sent is the UTF-8 byte count, known before the body is written.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			server.start();
			// Ends with a slash so a templUri such as rows?n=3 can be appended directly.
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
