package cn.ps1.aolai.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

/**
 * Names, folders and sizes of stored files.
 */
@Service
public class XfileService {

	/** Whether kb is over limit: a number of KB, or one with a K, M or G suffix ("10M"); "" is no limit. */
	public boolean overSize(long kb, String limit) {
		if (limit == null || limit.trim().isEmpty()) {
			return false;
		}
		String val = limit.trim().toUpperCase();
		// Only a last K, M or G is a unit, and no suffix means KB. The rest must be an integer or
		// Long.parseLong throws.
		int unit = "KMG".indexOf(val.charAt(val.length() - 1));
		if (unit >= 0) {
			val = val.substring(0, val.length() - 1);
		}
		// K shifts by 0, M by 10 and G by 20: "10M" is 10240 KB. The limit itself is not over.
		return kb > Long.parseLong(val) << (10 * Math.max(unit, 0));
	}

	/** Each non-empty value of keys followed by "/": "app/comp/20260101/". */
	public String getFilePath(Map<String, ?> params, String[] keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			Object val = params.get(key);
			// Empty values are skipped, so the path never has "//".
			if (val != null && !val.toString().isEmpty()) {
				sb.append(val).append('/');
			}
		}
		return sb.toString();
	}

	public String makeFileName(Object id, Object type) {
		return id + "." + type;
	}

	public String getFileName(String file) {
		// Only the last part of the path is kept.
		return new File(file).getName();
	}

	/** Writes the file to the response, named in Content-Disposition; false when it can't be read. */
	public boolean write2Resp(String file, HttpServletResponse resp, String header, String contentType) {
		File src = new File(file);
		// A missing file or a directory writes nothing, so the caller can still send another
		// answer.
		if (!src.isFile()) {
			return false;
		}
		resp.setContentType(contentType);
		// header goes in unchanged, directly before the file name.
		resp.setHeader("Content-Disposition", header + src.getName());
		try (OutputStream out = resp.getOutputStream()) {
			Files.copy(src.toPath(), out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
