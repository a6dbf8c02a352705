package cn.ps1.aolai.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HttpsService {
	private static final Logger LOG = LoggerFactory.getLogger(HttpsService.class);

	/** The body of a GET of url (http or https) as text; "" when it fails. */
	public String forward(String url) {
		// A malformed URL is an IOException too, so it also gives "". The body is read as UTF-8
		// whatever charset the response declares.
		try (InputStream inp = new URL(url).openStream()) {
			return new String(inp.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOG.error("forward...{}", e.getMessage());
			return "";
		}
	}
}
