/*
 * CrmServer: a small local stand-in for the tenant's cloud CRM server (the real one cannot be had
 * here), used by the Eclipse plug-in in tests and demos. JDK 17 only, no dependencies.
 * Start: java stubs/server/CrmServer.java <port> <dataFolder>
 *   account from stubs/server/tenant.properties (or -Dcrm.settings=<file>); binds 127.0.0.1;
 *   prints "CrmServer listening on http://localhost:<port>". Packages and tokens live in memory.
 * Serves:
 *   GET    /oauth2/token.action?grant_type=password&client_id=&client_secret=&username=&password=<password+secretCode>
 *   /rest/... (needs header Authorization: [Bearer ]<token>), under /rest/metadata/v2.0/scripts/packages:
 *   GET ?packageName=P | POST {packageName,name,content} | POST /files?packageName=P (multipart "file")
 *   POST /installations {packageName} | DELETE /installations/P | GET /moudel/jar/url | POST /moudel/jar
 *   GET    /files/<path>  any regular file inside the data folder (uploads/P.zip, model.jar, other jars)
 */
import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrmServer {
	static final String PKGS = "/rest/metadata/v2.0/scripts/packages";
	static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"?file\"?\\s*(;|\r|$)");
	static final Pattern JSON_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
	static final Pattern ESC = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)", Pattern.DOTALL), CTRL = Pattern.compile("[\\x00-\\x1f]");
	static Properties account = new Properties();
	static Path data;
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static final Map<String, Pkg> packages = new TreeMap<>();
	static long nextId = 1001;

	static class Pkg { // uploadFile: path relative to the data folder, or null
		long id;
		String packageName, name, content, uploadFile;
		boolean installed;
	}

	record J(String s) { // JSON text, inserted as is
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2)
			throw new IllegalArgumentException("usage: java stubs/server/CrmServer.java <port> <dataFolder>");
		int port = Integer.parseInt(args[0]);
		data = Files.createDirectories(Paths.get(args[1])).toAbsolutePath().normalize();
		try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("crm.settings", "stubs/server/tenant.properties")))) {
			account.load(r);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CrmServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("CrmServer listening on http://localhost:" + port);
		System.out.flush();
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/"))
				serveFile(ex, decode(path.substring(7)));
			else if (path.equals("/oauth2/token.action"))
				token(ex);
			else if (path.startsWith("/rest/"))
				rest(ex, path.replaceAll("/+$", ""));
			else
				send(ex, 404, obj("code", "404", "msg", "no such resource"));
		} catch (Exception e) {
			send(ex, 500, obj("code", "500", "msg", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	static void token(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String problem = null;
		if (!"password".equals(q.get("grant_type")))
			problem = "unsupported grant_type, expected password";
		else if (!account.getProperty("clientId").equals(q.get("client_id")) || !account.getProperty("clientSecret").equals(q.get("client_secret")))
			problem = "bad client credentials";
		else if (!account.getProperty("username").equals(q.get("username"))
				|| !(account.getProperty("password") + account.getProperty("secretCode")).equals(q.get("password")))
			problem = "bad username or password (password must be followed by the secret code)";
		String t = UUID.randomUUID().toString().replace("-", "");
		if (problem == null)
			tokens.add(t);
		send(ex, problem == null ? 200 : 401, problem == null ? obj("access_token", t, "token_type", "Bearer") : obj("error", "invalid_grant", "error_description", problem));
	}

	static void rest(HttpExchange ex, String path) throws IOException {
		String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "").trim();
		auth = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth;
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] raw = ex.getRequestBody().readAllBytes();
		String route = ex.getRequestMethod() + " " + (path.startsWith(PKGS) ? path.substring(PKGS.length()) : path);
		Map<String, String> json = route.equals("POST /files") ? Map.of() : parseJson(new String(raw, UTF_8));
		if (route.startsWith("DELETE /installations/"))
			q.put("packageName", decode(route.substring(22)));
		J answer;
		synchronized (packages) {
			String name = route.startsWith("POST /installations") ? json.get("packageName") : q.get("packageName");
			Pkg p = name == null ? null : packages.get(name);
			if (!tokens.contains(auth))
				answer = obj("code", "1020008", "msg", "access token expired or invalid");
			else if (route.equals("POST "))
				answer = create(json, Objects.toString(json.get("packageName"), "").trim());
			else if (route.equals("GET /moudel/jar/url") || route.equals("POST /moudel/jar")) {
				if (route.startsWith("POST") || !Files.exists(data.resolve("model.jar")))
					buildModelJar();
				answer = ok(url(ex, "model.jar"));
			} else if (!route.matches("GET |POST /files|POST /installations|DELETE /installations/.*")) {
				send(ex, 404, obj("code", "404", "msg", "no such resource"));
				return;
			} else if (p == null)
				answer = obj("code", "290021", "msg", "package not found");
			else if (route.equals("GET "))
				answer = ok(obj("id", p.id, "packageName", p.packageName, "uploadFile", url(ex, p.uploadFile), "installed", p.installed));
			else if (route.equals("POST /files"))
				answer = upload(ex, p, raw);
			else if (route.startsWith("POST") && p.uploadFile == null)
				answer = obj("code", "290023", "msg", "nothing uploaded to install");
			else {
				p.installed = route.startsWith("POST");
				answer = ok(obj("packageName", p.packageName, "installed", p.installed));
			}
		}
		send(ex, 200, answer);
	}

	static J create(Map<String, String> json, String name) {
		if (name.isEmpty())
			return obj("code", "290001", "msg", "packageName is required");
		if (!name.matches("[\\w$-]+(\\.[\\w$-]+)*")) // it names a file and jar entries
			return obj("code", "290003", "msg", "packageName must be a dotted name like a.b.c");
		if (packages.containsKey(name))
			return obj("code", "290022", "msg", "package already exists");
		Pkg p = new Pkg();
		p.id = nextId++;
		p.packageName = name;
		p.name = json.get("name");
		p.content = json.get("content");
		packages.put(name, p);
		return ok(obj("id", p.id, "packageName", name));
	}

	static J upload(HttpExchange ex, Pkg p, byte[] raw) throws IOException {
		byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), raw);
		if (file == null)
			return obj("code", "290002", "msg", "file part is missing");
		p.uploadFile = "uploads/" + p.packageName + ".zip"; // packageName was checked to be a dotted name
		Files.createDirectories(data.resolve("uploads"));
		Files.write(data.resolve(p.uploadFile), file);
		return ok(obj("result", "success", "uploadFile", url(ex, p.uploadFile)));
	}

	static J ok(Object records) {
		return obj("code", "200", "msg", "OK", "data", obj("records", records));
	}

	/** Writes model.jar from the packages (caller holds the packages lock). */
	static void buildModelJar() throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Built-By", "CrmServer");
		mf.getMainAttributes().putValue("Build-Time", Instant.now().toString());
		Path tmp = data.resolve("model.jar." + UUID.randomUUID() + ".tmp");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tmp), mf)) {
			StringBuilder list = new StringBuilder("# packageName=id,installed\n");
			for (Pkg p : packages.values())
				list.append(p.packageName).append('=').append(p.id).append(',').append(p.installed).append('\n');
			entry(jar, "model/packages.properties", list.toString());
			for (Pkg p : packages.values())
				entry(jar, "model/" + p.packageName.replace('.', '/') + "/package.txt", "name=" + p.name + "\nid=" + p.id + "\n");
		}
		Files.move(tmp, data.resolve("model.jar"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static void entry(JarOutputStream jar, String name, String text) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		jar.write(text.getBytes(UTF_8));
		jar.closeEntry();
	}

	static void serveFile(HttpExchange ex, String rel) throws IOException {
		Path f = data.resolve(rel).normalize();
		if (!f.startsWith(data) || f.equals(data))
			send(ex, 403, obj("code", "403", "msg", "outside the data folder"));
		else if (!Files.isRegularFile(f))
			send(ex, 404, obj("code", "404", "msg", "no such file"));
		else {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, Files.size(f));
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f, out);
			}
		}
	}

	static String url(HttpExchange ex, String rel) {
		if (rel == null)
			return null;
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/files/" + rel;
	}

	/** Bytes of the multipart part named "file", or null. */
	static byte[] filePart(String ct, byte[] body) {
		int i = ct == null ? -1 : ct.toLowerCase().indexOf("boundary=");
		if (i < 0)
			return null;
		String boundary = ct.substring(i + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				return null;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
			if (next < 0)
				return null;
			if (FILE_PART.matcher(new String(body, start, headEnd - start, ISO_8859_1)).find())
				return Arrays.copyOfRange(body, headEnd + 4, next);
			pos = next + 2;
		}
		return null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Splits a query on & and =, decoding %xx and '+' as a space (form encoding). */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.replace('+', ' ').split("&")) {
				int eq = kv.indexOf('=');
				if (!kv.isEmpty())
					m.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
			}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void send(HttpExchange ex, int status, J json) throws IOException {
		byte[] b = json.s().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	// ---- JSON by hand ----

	static J obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append(str((String) kv[i])).append(':').append(value(kv[i + 1]));
		return new J(sb.append('}').toString());
	}

	static String value(Object v) {
		return v == null ? "null" : v instanceof J j ? j.s() : v instanceof Number || v instanceof Boolean ? v.toString() : str(v.toString());
	}

	static String str(String s) {
		String t = s.replace("\\", "\\\\").replace("\"", "\\\"");
		return '"' + CTRL.matcher(t).replaceAll(r -> String.format("\\\\u%04x", (int) r.group().charAt(0))) + '"';
	}

	/** Reads a flat JSON object of string/number/boolean/null values, all returned as strings. */
	static Map<String, String> parseJson(String s) {
		Map<String, String> m = new HashMap<>();
		Matcher x = JSON_PAIR.matcher(s);
		while (x.find())
			m.put(unescape(x.group(1)), x.group(3) != null ? unescape(x.group(3)) : x.group(2).equals("null") ? null : x.group(2));
		return m;
	}

	static String unescape(String s) {
		return ESC.matcher(s).replaceAll(r -> {
			String e = r.group(1);
			int k = "btnfr".indexOf(e);
			return Matcher.quoteReplacement(e.length() > 1 ? "" + (char) Integer.parseInt(e.substring(1), 16) : k >= 0 ? "\b\t\n\f\r".substring(k, k + 1) : e);
		});
	}
}
