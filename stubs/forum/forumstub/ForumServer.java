/*
 * Stand-in for the forum's servers, which cannot be had here: a small HTTP server (JDK only) that
 * holds boards in memory and serves them as the app's parsers read them. Topic lists and threads
 * come in the three page kinds (DIV/Pixmicat, table, 2cat); it also serves images, the all-boards
 * index and the special list, answers ETag / Last-Modified with 304, takes new threads, replies
 * and push posts, and shows them on the next fetch. It listens on 127.0.0.1 only and routes by
 * path, so it also answers requests sent to it as an HTTP proxy (http.proxyHost/http.proxyPort).
 *
 * Alone: java stubs/forum/forumstub/ForumServer.java PORT   (one board of each kind at /div/,
 * /table/ and /twocat/, each with a first thread).
 */
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ForumServer {
	public enum Kind { DIV, TABLE, TWOCAT }

	public static final int THREADS_PER_PAGE = 5, REPLIES_SHOWN = 2, REPLIES_PER_PAGE = 20;

	/** One post: a thread's first post holds the replies. */
	public static class Post {
		public final int no;
		public final String name, email, title, content;
		public final long time;
		public final byte[] image;
		public final String imageExt;
		public final List<Post> replies = new ArrayList<>();
		public final List<String> pushPosts = new ArrayList<>();

		Post(int no, String name, String email, String title, String content, byte[] image, String imageExt) {
			this.no = no;
			this.name = name.isEmpty() ? "無名氏" : name;
			this.email = email;
			this.title = title.isEmpty() ? "無標題" : title;
			this.content = content;
			this.image = image;
			this.imageExt = imageExt;
			this.time = System.currentTimeMillis();
		}
	}

	public class Board {
		public final String path, title, category;
		public final Kind kind;
		/** The post form's own field names (name, e-mail, title, content), or null for the plain ones. */
		public final String[] fields;
		/** The address the index lists, and the one its images stand under; the server's own address unless set. */
		public String address, images;
		/** Threads, newest first. */
		public final List<Post> threads = new ArrayList<>();

		Board(String path, String title, Kind kind, String category, String[] fields) {
			this.path = path;
			this.title = title;
			this.kind = kind;
			this.category = category;
			this.fields = fields;
			this.address = this.images = url(path);
		}

		public Post newThread(String name, String email, String title, String content, byte[] image) {
			synchronized (ForumServer.this) {
				Post p = new Post(++lastNo, name, email, title, content, image, "png");
				threads.add(0, p);
				lastChange = p.time;
				return p;
			}
		}

		public Post reply(int threadNo, String name, String email, String title, String content, byte[] image) {
			synchronized (ForumServer.this) {
				Post thread = thread(threadNo);
				if (thread == null)
					return null;
				Post p = new Post(++lastNo, name, email, title, content, image, "png");
				thread.replies.add(p);
				lastChange = p.time;
				return p;
			}
		}

		public Post thread(int no) {
			for (Post t : threads)
				if (t.no == no)
					return t;
			return null;
		}

		public Post find(int no) {
			for (Post t : threads) {
				if (t.no == no)
					return t;
				for (Post r : t.replies)
					if (r.no == no)
						return r;
			}
			return null;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private int lastNo = 0;
	/** When a post or push post last changed what is served. */
	private long lastChange = System.currentTimeMillis();
	public final Map<String, Board> boards = new LinkedHashMap<>();
	/** The special list: redirects (board name to new address) and sub-board directories. */
	public final Map<String, String> redirects = new LinkedHashMap<>();
	public final Map<String, Map<String, String>> subboards = new LinkedHashMap<>();
	public final Map<String, String> specialPhpNames = new LinkedHashMap<>();
	public final List<String> keywords = new ArrayList<>(java.util.Arrays.asList(
			"/src/", "\"", "location.replace(", "page", "2nyan.org", "2cat.or.tl/~", "2nyan.org", "'\"("));
	/** Every request answered: "METHOD path?query STATUS". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public ForumServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String boardPath) {
		return "http://127.0.0.1:" + port() + "/" + boardPath + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized Board addBoard(String path, String title, Kind kind, String category, String... fields) {
		Board b = new Board(path, title, kind, category, fields.length == 4 ? fields : null);
		boards.put(path, b);
		return b;
	}

	/** A solid PNG of the given size. */
	public static byte[] png(int width, int height, Color color) {
		try {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ===== requests =====

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		int status;
		try {
			synchronized (this) {
				status = route(ex, path, query, body);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8), false);
		}
		String q = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (q == null ? "" : "?" + q) + " " + status);
	}

	private int route(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
		if (path.equals("/p/blog-page.html"))
			return page(ex, specialList());
		if (path.equals("/mainmenu.htm"))
			return page(ex, index());
		String[] parts = path.substring(1).split("/", 2);
		Board b = boards.get(parts[0]);
		if (b == null)
			return notFound(ex);
		String rest = parts.length > 1 ? parts[1] : "";
		Matcher img = Pattern.compile("(src|thumb)/(\\d+)s?\\.\\w+").matcher(rest);
		if (img.matches()) {
			Post p = b.find(Integer.parseInt(img.group(2)));
			if (p == null || p.image == null)
				return notFound(ex);
			return send(ex, 200, "image/" + p.imageExt, p.image, true);
		}
		if ("mod_pushpost".equals(query.get("load"))) {
			Map<String, String> form = ex.getRequestMethod().equals("POST") ? parseQuery(new String(body, StandardCharsets.UTF_8)) : query;
			Post p = b.find(parseInt(query.get("no"), -1));
			String comm = form.get("comm");
			if (p == null || comm == null || comm.isEmpty())
				return notFound(ex);
			String name = form.containsKey("name") && !form.get("name").isEmpty() ? form.get("name") : "無名氏";
			p.pushPosts.add(name + ": " + comm);
			lastChange = System.currentTimeMillis();
			return send(ex, 200, "text/html", "<html>OK</html>".getBytes(StandardCharsets.UTF_8), false);
		}
		if (ex.getRequestMethod().equals("POST"))
			return post(ex, b, multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
		if (query.containsKey("res")) {
			Post t = b.thread(parseInt(query.get("res"), -1));
			if (t == null)
				return notFound(ex);
			String pageParam = query.containsKey("page_num") ? query.get("page_num") : query.get("page");
			return page(ex, threadPage(b, t, pageParam == null || pageParam.equals("all") ? -1 : parseInt(pageParam, 0)));
		}
		int page;
		Matcher m = Pattern.compile("(\\d+)\\.htm").matcher(rest);
		if (rest.isEmpty() || rest.equals("index.htm") || rest.equals("index.html") || rest.equals("pixmicat.php"))
			page = parseInt(query.containsKey("page_num") ? query.get("page_num") : query.get("page"), 0);
		else if (m.matches())
			page = Integer.parseInt(m.group(1));
		else
			return notFound(ex);
		if (page < 0 || (page > 0 && page * THREADS_PER_PAGE >= b.threads.size()))
			return notFound(ex);
		return page(ex, topicList(b, page));
	}

	/** mode=regist: a new thread, or a reply to resto, read under the board's own field names if it has them, else the plain ones. */
	private int post(HttpExchange ex, Board b, Map<String, Object> form) throws IOException {
		if (!"regist".equals(form.get("mode")))
			return notFound(ex);
		String[] keys = b.fields != null ? b.fields : new String[]{"name", "email", "sub", "com"};
		String[] v = new String[4];
		for (int i = 0; i < 4; i++)
			v[i] = form.containsKey(keys[i]) ? (String) form.get(keys[i]) : "";
		byte[] image = (byte[]) form.get("upfile");
		String resto = (String) form.get("resto");
		Post p;
		if (resto == null || resto.isEmpty())
			p = b.newThread(v[0], v[1], v[2], v[3], image);
		else
			p = b.reply(parseInt(resto, -1), v[0], v[1], v[2], v[3], image);
		if (p == null)
			return notFound(ex);
		return send(ex, 200, "text/html", "<html>OK</html>".getBytes(StandardCharsets.UTF_8), false);
	}

	private int page(HttpExchange ex, String html) throws IOException {
		return send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), true);
	}

	private int notFound(HttpExchange ex) throws IOException {
		return send(ex, 404, "text/html", "<html>404 Not Found</html>".getBytes(StandardCharsets.UTF_8), false);
	}

	/** Sends the body, or 304 when the client's ETag or date still matches. */
	private int send(HttpExchange ex, int status, String type, byte[] data, boolean validators) throws IOException {
		if (validators) {
			String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			ex.getResponseHeaders().set("Last-Modified", httpDate(lastChange));
			String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
			if (etag.equals(ifNoneMatch)) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return 304;
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
		return status;
	}

	// ===== pages =====

	private String topicList(Board b, int page) {
		StringBuilder sb = head(b);
		for (Post t : b.threads.subList(Math.min(page * THREADS_PER_PAGE, b.threads.size()),
				Math.min((page + 1) * THREADS_PER_PAGE, b.threads.size()))) {
			int from = Math.max(0, t.replies.size() - REPLIES_SHOWN);
			thread(sb, b, t, t.replies.subList(from, t.replies.size()), from);
		}
		return tail(sb, b).append("</body></html>\n").toString();
	}

	/** A thread: all replies for page -1, else the replies of that page. */
	private String threadPage(Board b, Post t, int page) {
		StringBuilder sb = head(b);
		int pages = Math.max(1, (t.replies.size() + REPLIES_PER_PAGE - 1) / REPLIES_PER_PAGE);
		thread(sb, b, t, page < 0 ? t.replies : t.replies.subList(Math.min(page * REPLIES_PER_PAGE, t.replies.size()),
				Math.min((page + 1) * REPLIES_PER_PAGE, t.replies.size())), 0);
		tail(sb, b);
		if (b.kind != Kind.TABLE && pages > 1) {
			sb.append("<div id=\"page_switch\">");
			for (int i = 0; i < pages; i++)
				sb.append("[<a href=\"?res=").append(t.no).append("&page=").append(i).append("\">").append(i).append("</a>] ");
			sb.append("</div>\n");
		}
		return sb.append("</body></html>\n").toString();
	}

	/** One thread: its first post, the given replies, and the thread's end. */
	private void thread(StringBuilder sb, Board b, Post t, List<Post> replies, int omitted) {
		if (b.kind == Kind.TABLE) {
			tablePost(sb, b, t, true, omitted);
			for (Post r : replies)
				tablePost(sb, b, r, false, 0);
			sb.append("<br clear=left><hr>\n");
		} else {
			divPost(sb, b, t, true, omitted);
			for (Post r : replies)
				divPost(sb, b, r, false, 0);
			sb.append("<hr>\n");
		}
	}

	/** Closes the threads' container that head opened. */
	private StringBuilder tail(StringBuilder sb, Board b) {
		return sb.append(b.kind == Kind.TABLE ? "</form>\n" : "</div>\n<div id=footer></div>\n");
	}

	/** Page head, the post form and the threads' container; a DIV board's form declares its own field names and stands inside the container. */
	private StringBuilder head(Board b) {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(b.title)).append("</title>\n");
		if (b.kind == Kind.TWOCAT)
			sb.append("<script type=\"text/javascript\">if(location.host=='2cat.tw'){}</script>\n");
		sb.append("</head><body>\n<h1>").append(esc(b.title)).append("</h1>\n");
		if (b.kind == Kind.DIV)
			sb.append("<div id=threads>\n");
		String action = b.kind == Kind.DIV ? "pixmicat.php" : b.kind == Kind.TABLE ? "index.php" : "./";
		sb.append("<form action=").append(action).append(" method=post enctype=multipart/form-data>\n");
		String[] f = b.kind == Kind.DIV && b.fields != null ? b.fields : new String[]{"name", "email", "sub", "com"};
		sb.append("<table id=postform_tbl>\n<tr><td>名稱</td><td><input type=text id=fname name=").append(f[0]).append("></td></tr>\n")
				.append("<tr><td>E-mail</td><td><input type=text id=femail name=").append(f[1]).append("></td></tr>\n")
				.append("<tr><td>標題</td><td><input type=text id=fsub name=").append(f[2]).append("></td></tr>\n")
				.append("<tr><td>內文</td><td><textarea id=fcom name=").append(f[3]).append("></textarea></td></tr>\n")
				.append("<tr><td>附加圖檔</td><td><input type=file name=upfile></td></tr>\n</table></form>\n");
		return sb.append(b.kind == Kind.TABLE ? "<form action=index.php method=post>\n" : b.kind == Kind.TWOCAT ? "<div id=threads>\n" : "");
	}

	private void divPost(StringBuilder sb, Board b, Post p, boolean first, int omitted) {
		sb.append("<div class=").append(first ? "threadpost" : "reply").append(" id=r").append(p.no).append(">\n");
		if (p.image != null) {
			if (b.kind == Kind.TWOCAT)
				sb.append("<a class=imglink href=").append(b.path).append("/src/").append(p.no).append('.').append(p.imageExt)
						.append("><img class=img src=").append(b.path).append("/thumb/").append(p.no).append("s.").append(p.imageExt).append("></a>\n");
			else
				sb.append("<a href=").append(imageUrl(b, p, "src/", "")).append("><img src=").append(imageUrl(b, p, "thumb/", "s"))
						.append(" style=width:125px></a>\n");
		}
		sb.append("<span class=title>").append(esc(p.title)).append("</span> <span class=name>").append(esc(p.name)).append("</span>");
		if (b.kind == Kind.TWOCAT)
			sb.append("<nobr>[").append(date("yy/MM/dd HH:mm", p.time)).append("]</nobr>");
		else
			sb.append(" <time>").append(date("yyyy/MM/dd HH:mm", p.time)).append("</time> <span class=trip_id>").append(id(p)).append("</span>");
		sb.append(" No.").append(p.no);
		if (first)
			sb.append(" <a class=qlink href=?res=").append(p.no).append(">回應</a>");
		sb.append("\n<div class=quote>").append(text(p.content));
		if (!p.pushPosts.isEmpty() && b.kind == Kind.TWOCAT)
			sb.append("<div class=push_area>").append(pushes(p)).append("</div>");
		sb.append("</div>\n");
		if (!p.pushPosts.isEmpty() && b.kind == Kind.DIV)
			sb.append("<div class=pushpost>").append(pushes(p)).append("</div>\n");
		if (omitted > 0)
			sb.append("<span class=warn_txt2>有回應 ").append(omitted).append(" 篇被省略。</span>\n");
		sb.append("</div>\n");
	}

	private void tablePost(StringBuilder sb, Board b, Post p, boolean first, int omitted) {
		if (!first)
			sb.append("<table border=0><tr><td class=rts>…</td><td bgcolor=#F0E0D6>\n");
		if (p.image != null) {
			String src = imageUrl(b, p, "src/", "");
			if (first)
				sb.append("檔名：<a href=").append(src).append(" target=_blank>").append(p.no).append('.').append(p.imageExt).append("</a><br>\n");
			sb.append("<a href=").append(src).append(" target=_blank><img src=").append(imageUrl(b, p, "thumb/", "s"))
					.append(" border=0 align=left></a>\n");
		}
		sb.append("<input type=checkbox name=").append(p.no).append(" value=delete><font color=#cc1105 size=+1><b>").append(esc(p.title))
				.append("</b></font> 名稱 <font color=#117743><b>").append(esc(p.name)).append("</b></font> ")
				.append(date("yy/MM/dd(EEE)HH:mm", p.time)).append(' ').append(id(p)).append(" No.").append(p.no)
				.append(" <a class=del href=index.php?mode=usrdel>del</a>");
		if (first)
			sb.append(" [<a href=index.php?res=").append(p.no).append(">回應</a>]");
		sb.append("\n<blockquote>").append(text(p.content)).append("</blockquote>\n");
		if (omitted > 0)
			sb.append("<font color=#707070>有回應 ").append(omitted).append(" 篇被省略。</font><br>\n");
		if (!first)
			sb.append("</td></tr></table>\n");
	}

	private String imageUrl(Board b, Post p, String dir, String suffix) {
		return b.images + dir + p.no + suffix + "." + p.imageExt;
	}

	/** The all-boards index: a category line, its boards, then "<br>", with CRLF line ends. */
	private String index() {
		StringBuilder sb = new StringBuilder("<html><head><title>Komica</title></head><body>\r\n<h3>Komica</h3>\r\n");
		Map<String, List<Board>> byCategory = new LinkedHashMap<>();
		for (Board b : boards.values())
			byCategory.computeIfAbsent(b.category, k -> new ArrayList<>()).add(b);
		for (Map.Entry<String, List<Board>> e : byCategory.entrySet()) {
			sb.append("<b>").append(esc(e.getKey())).append("</b>\r\n");
			for (Board b : e.getValue())
				sb.append("<a href=").append(b.address).append("index.htm>").append(esc(b.title)).append("</a>\r\n");
			sb.append("<br>\r\n");
		}
		return sb.append("<script type=\"text/javascript\"></script>\r\n</body></html>\r\n").toString();
	}

	private String specialList() {
		StringBuilder sb = new StringBuilder("<html><body>\n<div id=\"listblock\">\n<div id=\"redirect\">\n");
		for (Map.Entry<String, String> e : redirects.entrySet())
			sb.append("<span id=\"").append(esc(e.getKey())).append("\" new>").append(esc(e.getValue())).append("</span>\n");
		sb.append("</div>\n<div id=\"subboard\">\n");
		for (Map.Entry<String, Map<String, String>> e : subboards.entrySet()) {
			sb.append("<span id=\"").append(esc(e.getKey())).append("\" name=\"").append(esc(e.getKey())).append("\">");
			for (Map.Entry<String, String> s : e.getValue().entrySet())
				sb.append("<span id=\"").append(esc(s.getKey())).append("\">").append(esc(s.getValue())).append("</span>");
			sb.append("</span>\n");
		}
		sb.append("</div>\n<div id=\"keyword\">\n");
		for (String k : keywords)
			sb.append("<span>").append(esc(k)).append("</span>\n");
		String index = "http://127.0.0.1:" + port() + "/mainmenu.htm";
		sb.append("</div>\n<div id=\"indexUrl\">\n<span>").append(index).append("</span>\n<span>").append(index).append("</span>\n</div>\n");
		sb.append("<div id=\"specialPhpFileName\">\n");
		for (Map.Entry<String, String> e : specialPhpNames.entrySet())
			sb.append("<span name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</span>\n");
		return sb.append("</div>\n</div>\n</body></html>\n").toString();
	}

	// ===== text =====

	private static String pushes(Post p) {
		StringBuilder sb = new StringBuilder();
		for (String s : p.pushPosts)
			sb.append(sb.length() == 0 ? "" : "<br>").append(esc(s));
		return sb.toString();
	}

	/** Escaped text, one line per "<br>"; ">>No.N" becomes a link to that reply, other ">" lines quotes. */
	private static String text(String content) {
		StringBuilder sb = new StringBuilder();
		for (String line : content.split("\r?\n", -1)) {
			if (sb.length() > 0)
				sb.append("<br>");
			Matcher m = Pattern.compile(">>(?:No\\.)?(\\d+)").matcher(line);
			if (m.lookingAt())
				sb.append("<a href=#r").append(m.group(1)).append(" class=qlink>&gt;&gt;No.").append(m.group(1)).append("</a>")
						.append(esc(line.substring(m.end())));
			else if (line.startsWith(">"))
				sb.append("<span class=resquote>").append(esc(line)).append("</span>");
			else
				sb.append(esc(line));
		}
		return sb.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String id(Post p) {
		return "ID:" + Integer.toHexString((p.name + p.time / 86400000).hashCode() & 0xfffffff);
	}

	private static String date(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.TAIWAN).format(new Date(time));
	}

	private static String httpDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	// ===== parsing =====

	private static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	/** multipart/form-data: text parts as Strings, file parts as byte[]. */
	private static Map<String, Object> multipart(String contentType, byte[] body) {
		Map<String, Object> form = new HashMap<>();
		if (contentType == null || !contentType.contains("boundary="))
			return form;
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			int next = indexOf(body, delimiter, start);
			int end = next < 0 ? body.length : next;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			if (headerEnd < 0 || headerEnd > end)
				break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataEnd = end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? end - 2 : end;
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find())
				form.put(name.group(1), headers.contains("filename=") ? data : new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		ForumServer s = new ForumServer(Integer.parseInt(args[0]));
		s.addBoard("div", "DIV 討論板", Kind.DIV, "綜合", "nmFld", "mlFld", "sbFld", "cmFld")
				.newThread("", "", "第一篇", "歡迎", png(200, 150, Color.ORANGE));
		s.addBoard("table", "表格討論板", Kind.TABLE, "綜合").newThread("", "", "第一篇", "歡迎", null);
		s.addBoard("twocat", "2cat 討論板", Kind.TWOCAT, "二次元").newThread("", "", "第一篇", "歡迎", null);
		System.out.println("Forum stand-in on http://127.0.0.1:" + s.port() + "/ (boards: " + s.boards.keySet() + ")");
	}
}
