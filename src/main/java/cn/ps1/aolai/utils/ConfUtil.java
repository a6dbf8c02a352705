package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings from config.properties on the classpath; a JVM system property of the same name wins.
 */
public class ConfUtil {
	private static final Properties CONF = new Properties();
	static {
		try (InputStream inp = ConfUtil.class.getResourceAsStream("/config.properties")) {
			if (inp != null) {
				// Read as UTF-8; Properties.load(InputStream) would read ISO-8859-1. With no file
				// the settings are empty.
				CONF.load(new InputStreamReader(inp, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// Failing here fails class initialization, so every later use of ConfUtil throws
			// NoClassDefFoundError.
			throw new UncheckedIOException(e);
		}
	}

	/** The value of key, or "" when it is set nowhere (never null). */
	public static String getConf(String key) {
		return System.getProperty(key, CONF.getProperty(key, ""));
	}

	public static int getInt(String key, int defaultValue) {
		String val = getConf(key).trim();
		return val.matches("-?\\d+") ? Integer.parseInt(val) : defaultValue;
	}

	public static String appCore() {
		return getConf("app.core");
	}
}
