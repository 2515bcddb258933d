// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The replacement of the app's web server, in memory, on this machine's loopback. The app reaches it
 * through the system property jalvalin.server (Constants.site): http://HOST/PATH becomes
 * URL/HOST/PATH. Every class of this package named *Calls registers its calls with
 * static void register(Map<String, Call> calls): a protocol function by its name, a page by its path.
 */
public class WebServer {
	public static final String SERVICE_HOST = "www.service.example";
	public static final String IMAGE_HOST = "images.service.example";
	public static final String PROTOCOL = "/" + SERVICE_HOST + "/webserver/WebServerGPS.php";

	private final HttpServer http;
	private final Map<String, Call> calls = new HashMap<>();
	private Store store = Store.load();

	private WebServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		for (String name : areaClasses())
			register(name);
	}

	/** Starts a server on the port (0: a free one). */
	public static WebServer start(int port) {
		try {
			WebServer s = new WebServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** e.g. http://127.0.0.1:8080, the value for the system property jalvalin.server */
	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	/** Back to the data file's state: no sessions, no uploads, no changes. */
	public synchronized void reset() {
		store = Store.load();
	}

	/** The state, for tests that look at what the calls changed. */
	public synchronized Store store() {
		return store;
	}

	/** Port from the first argument (default 8080); prints the URL and serves until stopped. */
	public static void main(String[] args) {
		WebServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.url());
	}

	// ---- answering -----------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type;
		int status;
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && !ct.startsWith("application/x-www-form-urlencoded"))
				body = null;
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host == null ? url() : "http://" + host;
			synchronized (this) {
				Req r = new Req(path, ex.getRequestURI().getRawQuery(), body, base, store);
				if (path.startsWith("/" + IMAGE_HOST + "/")) {
					out = store.image(path.substring(IMAGE_HOST.length() + 2));
					status = out == null ? 404 : 200;
					if (out == null) {
						System.err.println("server: no image " + path);
						out = "no such image".getBytes(StandardCharsets.UTF_8);
						type = "text/plain";
					} else {
						type = path.endsWith(".png") ? "image/png" : "image/jpeg";
					}
				} else {
					String text = answer(r);
					out = text.getBytes(StandardCharsets.UTF_8);
					status = r.status;
					type = r.type != null ? r.type
							: text.startsWith("<?xml") ? "text/xml; charset=UTF-8"
									: text.startsWith("{") || text.startsWith("[") ? "application/json; charset=UTF-8"
											: "text/html; charset=UTF-8";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = Xml.error(String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
			status = 500;
			type = "text/xml; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head || out.length == 0 ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody()) {
			if (!head)
				o.write(out);
		}
	}

	private String answer(Req r) throws Exception {
		Call c;
		String what;
		if (r.path.equals(PROTOCOL)) {
			what = r.str("function").trim();
			c = calls.get(what);
		} else {
			what = r.path;
			c = calls.get(r.path);
			for (Map.Entry<String, Call> e : calls.entrySet())
				if (c == null && e.getKey().endsWith("/") && r.path.startsWith(e.getKey()))
					c = e.getValue();
		}
		if (c == null) {
			what = (r.path.equals(PROTOCOL) ? "unknown function " : "unknown page ") + what;
			System.err.println("server: " + what + " " + r.params.keySet());
			if (!r.path.equals(PROTOCOL))
				r.status = 404;
			return Xml.error(what);
		}
		try {
			return c.answer(r);
		} catch (Req.Fail f) {
			System.err.println("server: " + what + ": " + f.getMessage());
			return Xml.error(f.getMessage());
		}
	}

	// ---- areas ---------------------------------------------------------------------------------

	private void register(String className) {
		try {
			Class<?> cls = Class.forName(className, true, WebServer.class.getClassLoader());
			Method m = cls.getDeclaredMethod("register", Map.class);
			m.setAccessible(true);
			m.invoke(null, calls);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("server: can't register " + className, e);
		}
	}

	/** Names of this package's *Calls classes, found next to this class (a folder or a jar). */
	private static List<String> areaClasses() throws IOException {
		String pkg = WebServer.class.getPackage().getName();
		List<String> names = new ArrayList<>();
		URL here = WebServer.class.getResource("WebServer.class");
		if (here.getProtocol().equals("jar")) {
			JarURLConnection c = (JarURLConnection) here.openConnection();
			c.setUseCaches(false);
			try (JarFile jar = c.getJarFile()) {
				String dir = pkg.replace('.', '/') + "/";
				for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
					String n = en.nextElement().getName();
					if (n.startsWith(dir) && n.indexOf('/', dir.length()) < 0)
						addArea(names, pkg, n.substring(dir.length()));
				}
			}
		} else {
			try {
				String[] files = new File(here.toURI()).getParentFile().list();
				for (String f : files)
					addArea(names, pkg, f);
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			}
		}
		Collections.sort(names);
		return names;
	}

	private static void addArea(List<String> names, String pkg, String file) {
		if (file.endsWith("Calls.class") && !file.contains("$"))
			names.add(pkg + "." + file.substring(0, file.length() - ".class".length()));
	}
}
