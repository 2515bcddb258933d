// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: its path, its parameters (query string and url-encoded form body merged, the body
 * winning) and the shared Store. Protocol values are base64: read them with str().
 */
public class Req {
	/** Path with the host first, e.g. /www.service.example/webserver/WebServerGPS.php */
	public final String path;
	/** Parameters, URL-decoded as PHP does ('+' is a space, %XX a byte). */
	public final Map<String, String> params = new LinkedHashMap<>();
	public final Store store;
	/** http://host:port as the client called this server */
	public final String base;
	/** Content type of the answer; null: XML, JSON or HTML, from its first character. */
	public String type;
	/** HTTP status of the answer. */
	public int status = 200;

	public Req(String path, String rawQuery, String formBody, String base, Store store) {
		this.path = path;
		this.base = base;
		this.store = store;
		parse(rawQuery);
		parse(formBody);
	}

	private void parse(String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(urlDecode(k), urlDecode(v));
		}
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	/** The value as sent (URL-decoded only), "" when absent. For plain (not base64) values. */
	public String raw(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** A protocol value: base64-decoded UTF-8 text, "" when absent. A value that is not base64 comes back as sent. */
	public String str(String name) {
		return b64(raw(name));
	}

	/** The first of these parameters that has a value (decoded), "" when none has. */
	public String any(String... names) {
		for (String n : names) {
			String v = str(n).trim();
			if (!v.isEmpty())
				return v;
		}
		return "";
	}

	/** A protocol value as a number, def when absent or not a number. */
	public int num(String name, int def) {
		try {
			return Integer.parseInt(str(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "en", "es" or "pt" from lang (b64 of en/es/pt or en-GB/es-ES/pt-BR, or plain); "es" when absent. */
	public String lang() {
		for (String v : new String[] { raw("lang"), str("lang") }) {
			String l = v.trim().toLowerCase();
			if (l.length() >= 2 && (l.length() == 2 || l.charAt(2) == '-' || l.charAt(2) == '_')) {
				l = l.substring(0, 2);
				if (l.equals("en") || l.equals("es") || l.equals("pt"))
					return l;
			}
		}
		return "es";
	}

	/** The decoded miToken, "" when none was sent. */
	public String token() {
		return str("miToken").trim();
	}

	/**
	 * The user the call is made for: the session's user when a miToken is sent (an unknown token
	 * throws Denied, which answers an XML error), else the user named by userID/userid/userId.
	 * Null when there is no such user.
	 */
	public Row me() {
		String t = token();
		if (!t.isEmpty()) {
			Row u = store.session(t);
			if (u == null)
				throw new Denied();
			return u;
		}
		return store.user(any("userID", "userid", "userId"));
	}

	/** me(), or a Fail ("no such user", answered as an XML error) when there is none. */
	public Row user() {
		Row u = me();
		if (u == null)
			throw new Fail("no such user");
		return u;
	}

	/** Absolute URL of an image the server holds (path under the image host), or the value itself when it is already absolute. */
	public String img(String path) {
		if (path.matches("^(https?)://.*$"))
			return path;
		return base + "/" + WebServer.IMAGE_HOST + "/" + path;
	}

	/** Thrown by a call that can't be done (no such user, ...): answered as Xml.error(message), logged on one line. */
	public static class Fail extends RuntimeException {
		public Fail(String message) {
			super(message);
		}
	}

	/** Thrown by me() for a miToken that names no session. */
	public static class Denied extends Fail {
		public Denied() {
			super("invalid session");
		}
	}

	/** Lenient base64: a space is a '+', padding is optional. */
	public static String b64(String v) {
		String s = v.replace(' ', '+').trim().replace("=", "").replace("\n", "").replace("\r", "");
		if (s.isEmpty())
			return "";
		if (s.length() % 4 == 1 || !s.matches("[A-Za-z0-9+/]+"))
			return v;
		try {
			byte[] bytes = Base64.getDecoder().decode(s);
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return v;
		}
	}

	/** Base64 of UTF-8 text, as the app's Constants.encodeBase64 writes it. */
	public static String enc(String v) {
		return Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
	}

	/** URL decoding that never fails: '+' is a space, %XX a byte, anything else stays. */
	public static String urlDecode(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < in.length; i++) {
			byte c = in[i];
			if (c == '+') {
				o.write(' ');
			} else if (c == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
				o.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
				i += 2;
			} else {
				o.write(c);
			}
		}
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}
}
