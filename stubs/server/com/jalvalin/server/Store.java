// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The server's state, in memory, shared by all areas: named tables of rows (each section of
 * data.txt is one table), sessions and images. Every table has an "id" column, given by insert().
 */
public class Store {
	public static final String DATA = "/com/jalvalin/server/data.txt";

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final Map<String, Row> defaults = new HashMap<>();
	/** token -> user id */
	private final Map<String, String> sessions = new LinkedHashMap<>();
	/** image path (under the image host) -> bytes */
	private final Map<String, byte[]> images = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	// ---- loading -------------------------------------------------------------------------------

	/** A store holding what data.txt (on the class path) says. */
	public static Store load() {
		try (InputStream in = Store.class.getResourceAsStream(DATA)) {
			if (in == null)
				throw new IllegalStateException(DATA + " is not on the class path");
			return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "[table]" starts a section; "key=value | key=value" is a row; "* key=value | ..." gives the
	 * section's defaults (for the rows below it and for later inserts); "#" starts a comment line.
	 * In values, "\|" is a '|' and "\n" a new line. A users row's password is stored hashed.
	 */
	public static Store parse(String text) {
		Store s = new Store();
		String table = null;
		for (String line : text.split("\r?\n")) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			if (t.startsWith("[") && t.endsWith("]")) {
				table = t.substring(1, t.length() - 1).trim();
				s.table(table);
			} else if (table == null) {
				throw new IllegalArgumentException("data line outside a section: " + line);
			} else if (t.startsWith("*")) {
				s.defaults.computeIfAbsent(table, k -> new Row()).putAll(fields(t.substring(1)));
			} else {
				Row r = s.insert(table, fields(t));
				if (table.equals("users") && r.containsKey("password")) {
					s.setPassword(r, r.s("password"));
				}
			}
		}
		return s;
	}

	private static Row fields(String line) {
		Row r = new Row();
		List<String> parts = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				cur.append(n == 'n' ? '\n' : n);
			} else if (c == '|') {
				parts.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		parts.add(cur.toString());
		for (String p : parts) {
			int eq = p.indexOf('=');
			if (eq > 0)
				r.set(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
		}
		return r;
	}

	// ---- tables --------------------------------------------------------------------------------

	/** The rows of a table (created empty when new), in insertion order. Change it freely. */
	public List<Row> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public Row byId(String table, String id) {
		if (id == null || id.isEmpty())
			return null;
		for (Row r : table(table))
			if (r.id().equals(id))
				return r;
		return null;
	}

	/** Rows whose columns equal the values given: where("friends", "user", "1") */
	public List<Row> where(String table, Object... columnsAndValues) {
		List<Row> out = new ArrayList<>();
		for (Row r : table(table))
			if (matches(r, columnsAndValues))
				out.add(r);
		return out;
	}

	/** The first row whose columns equal the values given, or null. */
	public Row find(String table, Object... columnsAndValues) {
		for (Row r : table(table))
			if (matches(r, columnsAndValues))
				return r;
		return null;
	}

	private static boolean matches(Row r, Object[] kv) {
		for (int i = 0; i + 1 < kv.length; i += 2)
			if (!r.s(String.valueOf(kv[i])).equals(String.valueOf(kv[i + 1])))
				return false;
		return true;
	}

	/** Adds the row with the table's defaults for missing columns and a new id if it has none. */
	public Row insert(String table, Row row) {
		Row d = defaults.get(table);
		if (d != null)
			for (Map.Entry<String, String> e : d.entrySet())
				row.putIfAbsent(e.getKey(), e.getValue());
		if (row.id().isEmpty())
			row.set("id", nextId(table));
		table(table).add(row);
		return row;
	}

	public boolean remove(String table, Row row) {
		return table(table).remove(row);
	}

	/** One more than the highest numeric id of the table. */
	public String nextId(String table) {
		int max = 0;
		for (Row r : table(table))
			max = Math.max(max, r.i("id"));
		return String.valueOf(max + 1);
	}

	/** A value of the [config] section. */
	public String config(String key) {
		List<Row> c = table("config");
		return c.isEmpty() ? "" : c.get(0).s(key);
	}

	// ---- users ---------------------------------------------------------------------------------

	public Row user(String id) {
		return byId("users", id);
	}

	/** By username, ignoring case. */
	public Row userByName(String username) {
		for (Row u : table("users"))
			if (!username.isEmpty() && u.s("username").equalsIgnoreCase(username.trim()))
				return u;
		return null;
	}

	/** By e-mail, ignoring case. */
	public Row userByEmail(String email) {
		for (Row u : table("users"))
			if (!email.trim().isEmpty() && u.s("email").equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** A new user with the [users] defaults (registered=0: sign-up not completed yet). */
	public Row addUser(String username, String password, String name, String email) {
		Row u = insert("users", Row.of("username", username, "name", name, "email", email, "registered", "0",
				"created", now()));
		setPassword(u, password);
		return u;
	}

	/** Stores a salted SHA-256 of the password (an empty password: none, no password login). */
	public void setPassword(Row u, String password) {
		u.remove("password");
		if (password == null || password.isEmpty()) {
			u.set("salt", "").set("hash", "");
			return;
		}
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String s = HexFormat.of().formatHex(salt);
		u.set("salt", s).set("hash", hash(s, password));
	}

	public boolean checkPassword(Row u, String password) {
		return !u.s("hash").isEmpty() && u.s("hash").equals(hash(u.s("salt"), password));
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- sessions ------------------------------------------------------------------------------

	/** Opens a session for the user; returns its token. */
	public String login(Row user) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String token = HexFormat.of().formatHex(b);
		sessions.put(token, user.id());
		return token;
	}

	/** The user of a session, or null (unknown token, or the user is gone or deactivated). */
	public Row session(String token) {
		Row u = user(sessions.get(token));
		return u == null || u.is("deactivated") ? null : u;
	}

	public void logout(String token) {
		sessions.remove(token);
	}

	/** Ends every session of the user. */
	public void logoutAll(String userId) {
		sessions.values().removeIf(id -> id.equals(userId));
	}

	// ---- relations (tables friends: user, friend; friend_requests: from, to; blocks: user, blocked) ----

	public boolean friends(String a, String b) {
		return find("friends", "user", a, "friend", b) != null || find("friends", "user", b, "friend", a) != null;
	}

	/** Ids of the user's friends. */
	public List<String> friendIds(String uid) {
		List<String> out = new ArrayList<>();
		for (Row f : table("friends")) {
			if (f.s("user").equals(uid))
				out.add(f.s("friend"));
			else if (f.s("friend").equals(uid))
				out.add(f.s("user"));
		}
		return out;
	}

	/** True when either user blocks the other. */
	public boolean blocked(String a, String b) {
		return find("blocks", "user", a, "blocked", b) != null || find("blocks", "user", b, "blocked", a) != null;
	}

	// ---- places of the world ([countries] id, code, name; [states] country=code, name; [cities] country=code, state, name) ----

	/** A country by id, code or name (ignoring case), or null. */
	public Row country(String idCodeOrName) {
		String v = idCodeOrName.trim();
		for (Row c : table("countries"))
			if (c.id().equals(v) || c.s("code").equalsIgnoreCase(v) || c.s("name").equalsIgnoreCase(v))
				return c;
		return null;
	}

	// ---- images ----------------------------------------------------------------------------------

	/** Keeps an image under a path of the image host; returns the path. */
	public String putImage(String path, byte[] data) {
		path = path.startsWith("/") ? path.substring(1) : path;
		images.put(path, data);
		return path;
	}

	/** The bytes of an image path; "placeholder/<anything>.png" is a solid PNG whose colour comes from the name. Null when none. */
	public byte[] image(String path) {
		path = path.startsWith("/") ? path.substring(1) : path;
		byte[] b = images.get(path);
		if (b == null && path.startsWith("placeholder/")) {
			b = png(64, 64, PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)]);
			images.put(path, b);
		}
		return b;
	}

	/** The image path in the row's column, or a placeholder named after the kind and the row's id. */
	public static String picture(Row row, String column, String kind) {
		String p = row.s(column);
		return p.isEmpty() ? "placeholder/" + kind + "-" + row.id() + ".png" : p;
	}

	private static final int[] PALETTE = { 0x4F7CAC, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646, 0x2C8C6E,
			0xB0457C };

	/** A solid-colour PNG. */
	public static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				pixels.write(0);
				for (int x = 0; x < w; x++) {
					pixels.write(rgb >> 16 & 255);
					pixels.write(rgb >> 8 & 255);
					pixels.write(rgb & 255);
				}
			}
			Deflater d = new Deflater();
			d.setInput(pixels.toByteArray());
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(ihdr);
			o.writeInt(w);
			o.writeInt(h);
			o.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		o.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}

	// ---- time ----------------------------------------------------------------------------------

	/** Now as yyyy-MM-dd HH:mm:ss, the date format of the data file. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
