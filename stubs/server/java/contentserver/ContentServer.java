// Stand-in for the app's content web server (the `?module=...` queries), used by the tests and by
// the start command. Every answer is computed from stubs/server/data.json; media bytes come from
// stubs/server/files/. JDK only. The folder can be moved with -Dcontentserver.dir=DIR.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {
	public static final int PORT = 8719;
	static final int PAGE = 10;
	private static final Map<Integer, ContentServer> RUNNING = new HashMap<>();

	private final HttpServer http;
	private final ExecutorService pool;
	private final int port;
	private final File dir;
	private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

	private ContentServer(int port) throws IOException {
		this.port = port;
		this.dir = new File(System.getProperty("contentserver.dir", "stubs/server"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "content-server"); t.setDaemon(true); return t; });
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server on 127.0.0.1:port, or returns the one this JVM already runs there. */
	public static synchronized ContentServer start(int port) {
		ContentServer s = RUNNING.get(port);
		if (s != null) return s;
		try {
			s = new ContentServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("content server cannot bind 127.0.0.1:" + port, e);
		}
		RUNNING.put(port, s);
		return s;
	}

	public void stop() {
		synchronized (ContentServer.class) { RUNNING.remove(port); }
		http.stop(0);
		pool.shutdownNow();
	}

	/** How many requests this server has answered for a module ("files" and "img" count downloads). */
	public int requests(String module) {
		AtomicInteger n = counts.get(module);
		return n == null ? 0 : n.get();
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("content server on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	// ---- requests ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/") || path.startsWith("/img/")) {
				String kind = path.substring(1, path.indexOf('/', 1));
				counts.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
				serveFile(ex, path.substring(kind.length() + 2));
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String module = q.getOrDefault("module", "");
			counts.computeIfAbsent(module, k -> new AtomicInteger()).incrementAndGet();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + port : host) + "/";
			Object answer = answer(module, q, base, load());
			if (answer == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Map<String, Object> load() throws IOException {
		String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
		return obj(new Parser(text).value());
	}

	private Object answer(String module, Map<String, String> q, String base, Map<String, Object> data) {
		List<Object> cats = list(data.get("categories")), posts = list(data.get("posts"));
		int index = num(q.get("index"));
		Map<String, Object> out;
		switch (module) {
			case "root": {
				List<Object> tabs = new ArrayList<>();
				for (Object c : cats) {
					Map<String, Object> cat = obj(c);
					if (lng(cat.get("parent")) != 0) continue;
					tabs.add(map("tabId", cat.get("id"), "tabTitle", cat.get("title"), "tabImg", img(base, cat.get("img")),
							"template", cat.get("template"), "postList", page(rows(lng(cat.get("id")), cats, posts, base), 0)));
				}
				return map("tabs", tabs);
			}
			case "morePostCat":
				return map("postList", page(rows(num(q.get("tabId")), cats, posts, base), index));
			case "postCategory": {
				Map<String, Object> cat = find(cats, num(q.get("postId")));
				if (cat == null) return null;
				Map<String, Object> parent = find(cats, lng(cat.get("parent")));
				out = map("id", cat.get("id"), "title", cat.get("title"), "sort", cat.get("sort"),
						"img", img(base, cat.get("img")), "date", String.valueOf(cat.get("date")), "parentId", cat.get("parent"),
						"parentTitle", parent == null ? "" : parent.get("title"),
						"parentSort", parent == null ? 0L : parent.get("sort"),
						"parentParent", parent == null ? 0L : parent.get("parent"));
				List<Object> rows = page(rows(lng(cat.get("id")), cats, posts, base), index);
				for (Object r : rows) obj(r).remove("ofId");
				out.put("postList", rows);
				return out;
			}
			case "postContent": {
				Map<String, Object> post = find(posts, num(q.get("postId")));
				if (post == null) return null;
				Map<String, Object> cat = find(cats, lng(post.get("category")));
				out = map("content", content(post, base), "img", img(base, post.get("img")),
						"date", String.valueOf(post.get("date")), "catTemplate", cat == null ? 1L : cat.get("template"),
						"categoryId", cat == null ? 0L : cat.get("id"), "categoryTitle", cat == null ? "" : cat.get("title"),
						"categoryPos", cat == null ? 0L : cat.get("sort"), "ato", "1", "cacheContent", "1",
						"files", files(post, base));
				if (post.get("bill") != null) out.put("bill", post.get("bill"));
				return out;
			}
			case "search": {
				String word = q.getOrDefault("q", "").toLowerCase();
				List<Object> hits = new ArrayList<>();
				for (Object p : posts) {
					Map<String, Object> post = obj(p);
					if ((post.get("title") + "\n" + post.get("content")).toLowerCase().contains(word))
						hits.add(row(post, base));
				}
				return map("postList", page(hits, index));
			}
			case "notification": {
				List<Object> nots = new ArrayList<>();
				for (Object n : list(data.get("notifications"))) {
					Map<String, Object> not = obj(n);
					if (lng(not.get("id")) <= num(q.get("latestNotId"))) continue;
					Map<String, Object> post = find(posts, lng(not.get("postId")));
					if (post == null) continue;
					nots.add(map("id", not.get("id"), "title", not.get("title"), "description", not.get("description"),
							"date", String.valueOf(not.get("date")), "autoCancel", String.valueOf(not.get("autoCancel")),
							"post", map("id", post.get("id"), "title", post.get("title"), "img", img(base, post.get("img")),
									"content", content(post, base), "files", files(post, base))));
				}
				return map("notifications", nots);
			}
			case "billing":
				return map("status", "0");
			default:
				return null;
		}
	}

	/** A category's rows: its sub-categories (type 1, subtype = their id), then its posts (type 0). */
	private List<Object> rows(long catId, List<Object> cats, List<Object> posts, String base) {
		List<Object> rows = new ArrayList<>();
		for (Object c : cats) {
			Map<String, Object> cat = obj(c);
			if (lng(cat.get("parent")) != catId) continue;
			rows.add(map("id", cat.get("id"), "ofId", 0L, "title", cat.get("title"), "img", img(base, cat.get("img")),
					"type", 1L, "subtype", cat.get("id")));
		}
		for (Object p : posts) {
			Map<String, Object> post = obj(p);
			if (lng(post.get("category")) != catId) continue;
			Map<String, Object> r = row(post, base);
			r.put("type", 0L);
			r.put("subtype", 0L);
			rows.add(r);
		}
		return rows;
	}

	private static Map<String, Object> row(Map<String, Object> post, String base) {
		return map("id", post.get("id"), "ofId", 0L, "title", post.get("title"), "img", img(base, post.get("img")));
	}

	private List<Object> files(Map<String, Object> post, String base) {
		List<Object> out = new ArrayList<>();
		long i = 0;
		for (Object f : list(post.get("files"))) {
			Map<String, Object> file = obj(f);
			String name = String.valueOf(file.get("name"));
			i++;
			out.add(map("id", file.get("id"), "title", file.get("title"), "size", new File(dir, "files/" + name).length(),
					"type", file.get("type") == null ? 1L : file.get("type"),
					"fileIndex", file.get("fileIndex") == null ? i : file.get("fileIndex"), "address", base + "files/" + name));
		}
		return out;
	}

	/** Post HTML; "{base}" in the data stands for this server's address as the client named it. */
	private static String content(Map<String, Object> post, String base) {
		return String.valueOf(post.getOrDefault("content", "")).replace("{base}", base);
	}

	private static String img(String base, Object name) {
		return name == null || "".equals(name) ? "" : base + "img/" + name;
	}

	private static List<Object> page(List<Object> rows, int index) {
		int from = Math.max(0, Math.min(index, rows.size()));
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE)));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	private static Map<String, Object> find(List<Object> items, long id) {
		for (Object o : items) if (lng(obj(o).get("id")) == id) return obj(o);
		return null;
	}

	// ---- files with Range ----

	private void serveFile(HttpExchange ex, String name) throws IOException {
		name = URLDecoder.decode(name, StandardCharsets.UTF_8);
		File f = new File(dir, "files/" + name);
		if (name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.startsWith("bytes=");
		if (partial) {
			String[] se = range.substring(6).split("-", -1);
			from = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
			if (se.length > 1 && !se[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(se[1].trim()));
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		ex.getResponseHeaders().set("Content-Type", Files.probeContentType(f.toPath()) == null
				? "application/octet-stream" : Files.probeContentType(f.toPath()));
		long count = to - from + 1;
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
		ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
		if (head || count == 0) return;
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) break;
				out.write(buf, 0, n);
				count -= n;
			}
		} catch (IOException clientGone) {
			// a stopped download closes the connection mid-body
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static int num(String s) {
		try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static long lng(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

	// ---- JSON out ----

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			sb.append('[');
			for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(v));
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : String.valueOf(o).toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	// ---- JSON in: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long ----

	static final class Parser {
		private final String s;
		private int i;

		Parser(String s) { this.s = s; }

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				if (peek() == '}') { i++; return m; }
				do { skip(); String k = string(); expect(':'); m.put(k, value()); } while (next() == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				if (peek() == ']') { i++; return l; }
				do { l.add(value()); } while (next() == ',');
				return l;
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
			return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') { sb.append(c); continue; }
				char e = s.charAt(i++);
				int k = "ntrbf".indexOf(e);
				if (k >= 0) sb.append("\n\t\r\b\f".charAt(k));
				else if (e != 'u') sb.append(e);
				else { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
			}
			return sb.toString();
		}

		private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		private char peek() { skip(); return s.charAt(i); }
		private char next() { skip(); return s.charAt(i++); }

		private void expect(char c) {
			if (next() != c) throw new IllegalArgumentException("bad JSON at " + (i - 1) + ": expected " + c);
		}
	}
}
