/*
 * A stand-in for the Aliyun OSS server, for tries and tests on this machine (no OSS server can be
 * had here). It answers, path-style (http://localhost:PORT/bucket/key, as the aliyun-sdk-oss client
 * sends them for a localhost endpoint), the requests that AliOssService makes: list, create and
 * delete buckets; put, get, head, delete and list objects; copy (x-oss-copy-source); restore of an
 * Archive object. Bytes are kept under DIR/bucket/key. Signatures are not checked.
 *
 * Run: java stubs/OssStub.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssStub {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);
	private static final String OWNER = "<Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner>";
	private static Path root;
	/** Storage class of each object put with x-oss-storage-class; the rest are Standard. */
	private static final Map<Path, String> CLASSES = new ConcurrentHashMap<>();
	/** Archive objects whose restore was asked for. */
	private static final Map<Path, Boolean> RESTORED = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		root = Paths.get(args[1]).toAbsolutePath().normalize();
		Files.createDirectories(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", OssStub::handle);
		server.start();
		System.out.println("OSS stand-in on port " + args[0] + ", bytes under " + root);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			int slash = path.indexOf('/');
			String bucket = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 ? "" : path.substring(slash + 1);
			String method = ex.getRequestMethod();
			if (bucket.isEmpty()) {
				listBuckets(ex);
			} else if (key.isEmpty()) {
				bucket(ex, method, bucket);
			} else {
				object(ex, method, bucket, key);
			}
		} catch (RuntimeException e) {
			error(ex, 400, "InvalidArgument", String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	private static void listBuckets(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult>" + OWNER + "<Buckets>");
		try (Stream<Path> dirs = Files.list(root)) {
			for (Path dir : dirs.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
				// CreationDate is the folder's modified time and Location is always oss-local,
				// where real OSS gives the bucket's region.
				sb.append("<Bucket><Name>").append(dir.getFileName()).append("</Name><CreationDate>")
						.append(ISO.format(Files.getLastModifiedTime(dir).toInstant()))
						.append("</CreationDate><Location>oss-local</Location><StorageClass>Standard</StorageClass></Bucket>");
			}
		}
		xml(ex, 200, sb.append("</Buckets></ListAllMyBucketsResult>").toString());
	}

	private static void bucket(HttpExchange ex, String method, String bucket) throws IOException {
		Path dir = resolve(bucket, "");
		if ("PUT".equals(method)) {
			Files.createDirectories(dir);
			empty(ex, 200);
		} else if (!Files.isDirectory(dir)) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
		} else if ("DELETE".equals(method)) {
			if (!keys(dir, "").isEmpty()) {
				error(ex, 409, "BucketNotEmpty", "The bucket you tried to delete is not empty.");
				return;
			}
			deleteTree(dir);
			empty(ex, 204);
		} else if ("GET".equals(method)) {
			String prefix = query(ex, "prefix");
			// Always reports MaxKeys 1000 and IsTruncated false and lists every key with the
			// prefix, ignoring max-keys, marker and delimiter. Real OSS returns at most max-keys
			// keys (100 by default) and marks the list truncated beyond that.
			StringBuilder sb = new StringBuilder("<ListBucketResult><Name>" + bucket + "</Name><Prefix>"
					+ esc(prefix) + "</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
			for (String key : keys(dir, prefix)) {
				Path file = dir.resolve(key);
				sb.append("<Contents><Key>").append(esc(key)).append("</Key><LastModified>")
						.append(ISO.format(Files.getLastModifiedTime(file).toInstant())).append("</LastModified><ETag>")
						.append(etag(file)).append("</ETag><Type>Normal</Type><Size>").append(Files.size(file))
						.append("</Size><StorageClass>").append(CLASSES.getOrDefault(file, "Standard"))
						.append("</StorageClass>").append(OWNER).append("</Contents>");
			}
			xml(ex, 200, sb.append("</ListBucketResult>").toString());
		} else {
			error(ex, 405, "MethodNotAllowed", method);
		}
	}

	private static void object(HttpExchange ex, String method, String bucket, String key) throws IOException {
		if (!Files.isDirectory(resolve(bucket, ""))) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		Path file = resolve(bucket, key);
		String source = ex.getRequestHeaders().getFirst("x-oss-copy-source");
		if ("PUT".equals(method) && source != null) {
			String src = URLDecoder.decode(source, StandardCharsets.UTF_8).substring(1);
			Path from = resolve(src.substring(0, src.indexOf('/')), src.substring(src.indexOf('/') + 1));
			if (!Files.isRegularFile(from)) {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			Files.createDirectories(file.getParent());
			Files.copy(from, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			xml(ex, 200, "<CopyObjectResult><LastModified>" + ISO.format(Instant.now()) + "</LastModified><ETag>"
					+ etag(file) + "</ETag></CopyObjectResult>");
		} else if ("PUT".equals(method)) {
			Files.createDirectories(file.getParent());
			Files.write(file, ex.getRequestBody().readAllBytes());
			String storageClass = ex.getRequestHeaders().getFirst("x-oss-storage-class");
			if (storageClass == null) {
				CLASSES.remove(file);
			} else {
				CLASSES.put(file, storageClass);
			}
			RESTORED.remove(file);
			ex.getResponseHeaders().set("ETag", etag(file));
			empty(ex, 200);
		} else if ("DELETE".equals(method)) {
			Files.deleteIfExists(file);
			CLASSES.remove(file);
			RESTORED.remove(file);
			empty(ex, 204);
		} else if (!Files.isRegularFile(file)) {
			error(ex, 404, "NoSuchKey", "The specified key does not exist.");
		} else if ("POST".equals(method) && ex.getRequestURI().getQuery() != null
				&& ex.getRequestURI().getQuery().contains("restore")) {
			if (!"Archive".equals(CLASSES.get(file))) {
				error(ex, 400, "OperationNotSupported", "The operation is not supported for this resource.");
				return;
			}
			// The restore takes effect at once, so a GET right after it succeeds; on real OSS an
			// Archive restore takes time before the object can be read.
			empty(ex, RESTORED.put(file, true) == null ? 202 : 200);
		} else if ("HEAD".equals(method)) {
			meta(ex, file);
			ex.sendResponseHeaders(200, -1);
		} else if ("GET".equals(method)) {
			if ("Archive".equals(CLASSES.get(file)) && !RESTORED.containsKey(file)) {
				error(ex, 403, "InvalidObjectState", "The operation is not valid for the object's state.");
				return;
			}
			meta(ex, file);
			byte[] bytes = Files.readAllBytes(file);
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
		} else {
			error(ex, 405, "MethodNotAllowed", method);
		}
	}

	/** The headers that describe an object. */
	private static void meta(HttpExchange ex, Path file) throws IOException {
		var headers = ex.getResponseHeaders();
		headers.set("Content-Type", "application/octet-stream");
		headers.set("ETag", etag(file));
		headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
		headers.set("x-oss-storage-class", CLASSES.getOrDefault(file, "Standard"));
		if (RESTORED.containsKey(file)) {
			// Reports ongoing-request false at once and an expiry of one day from now. Real OSS
			// reports ongoing-request true until the restore finishes and sets the expiry from the
			// number of days asked for.
			headers.set("x-oss-restore", "ongoing-request=\"false\", expiry-date=\""
					+ DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().plusSeconds(86400).atZone(ZoneOffset.UTC))
					+ "\"");
		}
	}

	/** DIR/bucket/key, refusing any path that leaves DIR. */
	private static Path resolve(String bucket, String key) {
		Path path = root.resolve(bucket).resolve(key).normalize();
		if (!path.startsWith(root) || bucket.isEmpty()) {
			throw new IllegalArgumentException("Bad bucket or key: " + bucket + "/" + key);
		}
		return path;
	}

	/** The keys in a bucket folder that start with prefix, sorted. */
	private static List<String> keys(Path dir, String prefix) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/'))
					.filter(k -> k.startsWith(prefix)).sorted().collect(Collectors.toList());
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			for (Path p : paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).collect(Collectors.toList())) {
				Files.delete(p);
			}
		}
	}

	private static String etag(Path file) throws IOException {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
			return "\"" + HexFormat.of().withUpperCase().formatHex(md5) + "\"";
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void empty(HttpExchange ex, int status) throws IOException {
		ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
		ex.sendResponseHeaders(status, -1);
	}

	private static void xml(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** An OSS error: XML with Code and Message, or for HEAD the status alone. */
	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		if ("HEAD".equals(ex.getRequestMethod())) {
			empty(ex, status);
			return;
		}
		xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message)
				+ "</Message><RequestId>stub</RequestId><HostId>localhost</HostId></Error>");
	}
}
