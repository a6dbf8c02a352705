package cn.ps1.aolai.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

public class Digest {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * 62 characters in 8 places give 62^8, about 2.2e14, values.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Eight random letters and digits. */
	public static String uuid8() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** The bytes of a base64 text; a "data:...;base64," prefix is dropped. */
	public static byte[] imgDecode(String base64) {
		// With no comma, indexOf is -1 and the whole text is decoded. The MIME decoder skips line
		// breaks and other non-base64 characters.
		return Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1));
	}

	/** Writes the bytes of a base64 text to path. */
	public static void imgDecode(String base64, String path) throws IOException {
		// An existing file at path is overwritten.
		Files.write(Paths.get(path), imgDecode(base64));
	}

	/** The file at path as base64 text, or "" when it can't be read. */
	public static String imgEncode(String path) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			return "";
		}
	}
}
