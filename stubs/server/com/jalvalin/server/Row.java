// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.LinkedHashMap;

/** One record of a Store table: column name to text value. */
public class Row extends LinkedHashMap<String, String> {

	public Row() {
	}

	/** Row.of("user", "1", "friend", "2") */
	public static Row of(Object... keysAndValues) {
		Row r = new Row();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			r.set(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		return r;
	}

	/** The value, "" when absent. */
	public String s(String key) {
		String v = get(key);
		return v == null ? "" : v;
	}

	/** The value as a number, 0 when absent or not a number. */
	public int i(String key) {
		try {
			return Integer.parseInt(s(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The value as a decimal number, 0 when absent or not a number. */
	public double d(String key) {
		try {
			return Double.parseDouble(s(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True for "1" or "true". */
	public boolean is(String key) {
		String v = s(key);
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	public Row set(String key, Object value) {
		put(key, value == null ? "" : String.valueOf(value));
		return this;
	}

	public String id() {
		return s("id");
	}
}
