// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Map, places and events area: users near a position (users.lat/lng, kept by
 * guardarPosicion), places ([places]: title, type, address, country code, state, city, lat, lng, image,
 * description, descripcioncompleta, video, twitter, facebook) by position or by country / state /
 * category, events ([events]: name, thumb, description, dateFrom, dateTo yyyy-MM-dd, country code,
 * contact, locationName, locationAddress, lat, lng, url) by date and country, and the place-autocomplete
 * JSON of Search_Location (and the details of what it proposes, for Sign_Up_Two) from the places and
 * cities held here. Ratings and comments are in the content area's tables (ratings, item_comments).
 */
class PlaceCalls {
	/** Users a page of getUsersInRadious. */
	static final int USERS_PAGE = 20;
	/** Places nearer than this (km) are "near me" (getPlaces). */
	static final double PLACES_KM = 50;
	static final String AUTOCOMPLETE = "/maps.googleapis.com/maps/api/place/autocomplete/json";
	static final String DETAILS = "/maps.googleapis.com/maps/api/place/details/json";

	static void register(Map<String, Call> calls) {
		calls.put("getUsersInRadious", PlaceCalls::getUsersInRadious);
		calls.put("guardarPosicion", PlaceCalls::guardarPosicion);
		calls.put("getPlaces", PlaceCalls::getPlaces);
		calls.put("getFiltersForGetPlaces", PlaceCalls::getFiltersForGetPlaces);
		calls.put("getPlacesByFilter", PlaceCalls::getPlacesByFilter);
		calls.put("getPlaceDetailCompleto", PlaceCalls::getPlaceDetailCompleto);
		calls.put("getEvents", PlaceCalls::getEvents);
		calls.put("getEventDetails", PlaceCalls::getEventDetails);
		calls.put(AUTOCOMPLETE, PlaceCalls::autocomplete);
		calls.put(DETAILS, PlaceCalls::details);
	}

	// ---- users on the map ------------------------------------------------------------------------

	/**
	 * Users within radious km of latitude/longitude, nearest first, a page at a time: men / women "1"
	 * keep that sex (both "1", or neither, keep both), connected "1" keeps friends. Not listed: the
	 * requester, deactivated or unfinished accounts, blocks either way, users without a position (none
	 * kept, or 0,0: not shared).
	 */
	static String getUsersInRadious(Req r) {
		Row me = r.me();
		double lat = num(r.str("latitude")), lng = num(r.str("longitude")), km = num(r.str("radious"));
		boolean men = r.str("men").trim().equals("1"), women = r.str("women").trim().equals("1"),
				friends = r.str("connected").trim().equals("1");
		List<Row> found = new ArrayList<>();
		for (Row u : r.store.table("users")) {
			if (me != null && (u.id().equals(me.id()) || r.store.blocked(me.id(), u.id())) || u.is("deactivated")
					|| !u.s("registered").equals("1") || !located(u) || !(km(lat, lng, u.d("lat"), u.d("lng")) <= km))
				continue;
			if (men != women && !u.s("sex").equalsIgnoreCase(men ? "Hombre" : "Mujer")
					|| friends && (me == null || !r.store.friends(me.id(), u.id())))
				continue;
			found.add(u);
		}
		found.sort(Comparator.comparingDouble(u -> km(lat, lng, u.d("lat"), u.d("lng"))));
		Xml x = new Xml().open("Users");
		int from = r.num("page", 0) * USERS_PAGE;
		for (int i = Math.max(0, from); i < found.size() && i < from + USERS_PAGE; i++) {
			Row u = found.get(i);
			Row c = r.store.byId("countries", u.s("country"));
			x.open("User").add("userid", u.id()).add("name", u.s("name")).add("relationshipstatus", or(u.s("relation"), "-"))
					.add("sex", or(u.s("sex"), "-")).add("avatar", r.img(Store.picture(u, "picture", "user")))
					.add("country", c == null ? "" : c.s("name")).add("city", u.s("city")).add("longitude", u.s("lng")).add("latitude", u.s("lat"))
					.add("orientation", or(u.s("orientation"), "-")).add("isonline", "0").close();
		}
		return x.toString();
	}

	/** A position the user shares (0,0 is what the app sends for "don't share"). */
	static boolean located(Row u) {
		return !u.s("lat").isEmpty() && !u.s("lng").isEmpty() && (u.d("lat") != 0 || u.d("lng") != 0);
	}

	/** Keeps the user's position (latitud, longitud; 0,0: not shared). */
	static String guardarPosicion(Req r) {
		Row me = r.user();
		String lat = r.str("latitud").trim(), lng = r.str("longitud").trim();
		if (Double.isNaN(num(lat)) || Double.isNaN(num(lng)))
			throw new Req.Fail("no position");
		me.set("lat", lat).set("lng", lng);
		return Xml.one("guardarPosicion", "Result", "1");
	}

	// ---- places ------------------------------------------------------------------------------------

	/** Places within PLACES_KM of latitudeuser/longitudeuser (else latitude/longitude), nearest first. */
	static String getPlaces(Req r) {
		double lat = num(or(r.str("latitudeuser"), r.str("latitude"))), lng = num(or(r.str("longitudeuser"), r.str("longitude")));
		List<Row> near = new ArrayList<>();
		for (Row p : r.store.table("places"))
			if (km(lat, lng, p.d("lat"), p.d("lng")) <= PLACES_KM)
				near.add(p);
		near.sort(Comparator.comparingDouble(p -> km(lat, lng, p.d("lat"), p.d("lng"))));
		Xml x = new Xml().open("Places");
		for (Row p : near)
			place(r, x, p, lat, lng);
		return x.toString();
	}

	/** Places of a country (code), state (name) and category (type); each empty = any. By distance when the position is known, else by title. */
	static String getPlacesByFilter(Req r) {
		String country = r.str("country").trim(), state = r.str("city").trim(), cat = r.str("category").trim();
		double lat = num(r.str("latitudeuser")), lng = num(r.str("longitudeuser"));
		List<Row> list = new ArrayList<>();
		for (Row p : r.store.table("places"))
			if ((country.isEmpty() || country.equalsIgnoreCase(p.s("country"))) && (state.isEmpty() || state.equalsIgnoreCase(p.s("state")))
					&& (cat.isEmpty() || cat.equalsIgnoreCase(p.s("type"))))
				list.add(p);
		list.sort(Double.isNaN(lat) || Double.isNaN(lng) ? Comparator.comparing((Row p) -> p.s("title"))
				: Comparator.comparingDouble((Row p) -> km(lat, lng, p.d("lat"), p.d("lng"))));
		Xml x = new Xml().open("Places");
		for (Row p : list)
			place(r, x, p, lat, lng);
		return x.toString();
	}

	/** One <Place> of a list; distance in km ("" when the position is unknown). */
	static void place(Req r, Xml x, Row p, double lat, double lng) {
		boolean known = !Double.isNaN(lat) && !Double.isNaN(lng);
		x.open("Place").add("id", p.id()).add("title", p.s("title")).add("image", r.img(Store.picture(p, "image", "place")))
				.add("address", p.s("address")).add("rating", rating(r.store, p.id())).add("latitude", p.s("lat"))
				.add("longitude", p.s("lng")).add("distance", known ? String.format(Locale.US, "%.2f", km(lat, lng, p.d("lat"), p.d("lng"))) : "")
				.add("type", p.s("type")).add("description", p.s("description")).close();
	}

	/** Categories (the places' types) and countries with their states, of the places held. */
	static String getFiltersForGetPlaces(Req r) {
		TreeSet<String> types = new TreeSet<>();
		for (Row p : r.store.table("places"))
			types.add(p.s("type"));
		Xml x = new Xml().open("Filters");
		for (String t : types)
			x.open("Category").add("name", t).add("value", t).close();
		for (Row c : r.store.table("countries")) {
			TreeSet<String> states = new TreeSet<>();
			for (Row p : r.store.where("places", "country", c.s("code")))
				states.add(p.s("state"));
			if (states.isEmpty())
				continue;
			x.open("Country").add("name", c.s("name")).add("value", c.s("code"));
			for (String s : states)
				x.open("State-City").add("name", s).add("value", s).close();
			x.close();
		}
		return x.toString();
	}

	/** The place of placeID with its comments (oldest first; none of users blocked either way). */
	static String getPlaceDetailCompleto(Req r) {
		Row p = r.store.byId("places", r.str("placeID").trim());
		Xml x = new Xml().open("PlaceDetail");
		if (p == null)
			return x.toString();
		x.open("Place").add("id", p.id()).add("title", p.s("title")).add("image", r.img(Store.picture(p, "image", "place")))
				.add("address", p.s("address")).add("rating", rating(r.store, p.id())).add("latitude", p.s("lat")).add("longitude", p.s("lng"))
				.add("video", or(p.s("video"), "NA")).add("description", p.s("description")).add("Twitter", or(p.s("twitter"), "NA"))
				.add("Facebook", or(p.s("facebook"), "NA")).add("descripcioncompleta", p.s("descripcioncompleta")).close();
		Row me = r.me();
		for (Row c : r.store.where("item_comments", "item", p.id())) {
			Row u = r.store.user(c.s("user"));
			if (u == null || me != null && r.store.blocked(me.id(), u.id()))
				continue;
			x.open("commentdetails").add("username", u.s("username")).add("commentDate", c.s("date")).add("commentText", c.s("text"))
					.add("avatar", r.img(Store.picture(u, "picture", "user"))).add("userid", u.id()).close();
		}
		return x.toString();
	}

	/** The average of the item's ratings (0-5, one decimal), "0" when none. */
	static String rating(Store s, String item) {
		List<Row> rs = s.where("ratings", "item", item);
		double sum = 0;
		for (Row q : rs)
			sum += Math.max(0, Math.min(5, q.d("rate")));
		return rs.isEmpty() ? "0" : String.format(Locale.US, "%.1f", sum / rs.size());
	}

	// ---- events ------------------------------------------------------------------------------------

	/**
	 * Events not over by "from" and started by "to" (yyyy-MM-dd as Events sends it, or dd/MM/yyyy as
	 * its search sends it; empty: no bound), of a country (code or part of its name; empty: any), by start.
	 */
	static String getEvents(Req r) {
		LocalDate from = date(r.str("from")), to = date(r.str("to"));
		String country = r.str("country").trim().toLowerCase();
		List<Row> list = new ArrayList<>();
		for (Row e : r.store.table("events")) {
			Row c = r.store.country(e.s("country"));
			if (from != null && date(e.s("dateTo")).isBefore(from) || to != null && date(e.s("dateFrom")).isAfter(to)
					|| !country.isEmpty() && !country.equalsIgnoreCase(e.s("country")) && (c == null || !c.s("name").toLowerCase().contains(country)))
				continue;
			list.add(e);
		}
		list.sort(Comparator.comparing((Row e) -> e.s("dateFrom")));
		Xml x = new Xml().open("Events");
		for (Row e : list)
			x.open("Event").add("id", e.id()).add("thumb", r.img(Store.picture(e, "thumb", "event"))).add(e, "description", "name", "dateFrom", "dateTo")
					.close();
		return x.toString();
	}

	/** The event of eventID; no <EventDetails> when there is none. */
	static String getEventDetails(Req r) {
		Row e = r.store.byId("events", r.str("eventID").trim());
		Xml x = new Xml().open("Events");
		if (e == null)
			return x.toString();
		x.open("EventDetails").add("id", e.id()).add("thumb", r.img(Store.picture(e, "thumb", "event"))).add(e, "description", "name", "dateFrom", "dateTo")
				.add("Rating", rating(r.store, e.id())).add("contact", e.s("contact")).add("LocationName", e.s("locationName"))
				.add("LocationAddress", e.s("locationAddress"))
				.add("LocationCoordinates", e.s("lat").isEmpty() ? "" : e.s("lat") + "," + e.s("lng"));
		if (!e.s("url").isEmpty())
			x.add("URLGet", e.s("url"));
		return x.toString();
	}

	static LocalDate date(String s) {
		s = s.trim();
		if (s.isEmpty())
			return null;
		try {
			return s.contains("/") ? LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/yyyy")) : LocalDate.parse(s.substring(0, 10));
		} catch (RuntimeException e) {
			throw new Req.Fail("bad date " + s);
		}
	}

	// ---- place autocomplete (Google Places' JSON) ----------------------------------------------------

	/** Predictions for input: cities and places whose name holds it (ignoring case), "ZERO_RESULTS" when none. */
	static String autocomplete(Req r) {
		String in = r.raw("input").trim().toLowerCase();
		StringBuilder b = new StringBuilder();
		if (!in.isEmpty()) {
			for (Row c : r.store.table("cities"))
				if (c.s("name").toLowerCase().contains(in))
					prediction(b, c.s("name") + ", " + c.s("state") + ", " + countryName(r.store, c.s("country")), "city-" + c.id());
			for (Row p : r.store.table("places"))
				if (p.s("title").toLowerCase().contains(in))
					prediction(b, p.s("title") + ", " + p.s("city") + ", " + countryName(r.store, p.s("country")), "place-" + p.id());
		}
		return "{\"status\":" + Xml.json(b.length() > 0 ? "OK" : "ZERO_RESULTS") + ",\"predictions\":[" + b + "]}";
	}

	static void prediction(StringBuilder b, String description, String reference) {
		b.append(b.length() > 0 ? "," : "").append("{\"description\":").append(Xml.json(description)).append(",\"reference\":")
				.append(Xml.json(reference)).append('}');
	}

	/** The city (locality) of a reference autocomplete gave; "INVALID_REQUEST" for any other. */
	static String details(Req r) {
		String ref = r.raw("reference").trim();
		Row row = ref.startsWith("city-") ? r.store.byId("cities", ref.substring(5))
				: ref.startsWith("place-") ? r.store.byId("places", ref.substring(6)) : null;
		if (row == null)
			return "{\"status\":\"INVALID_REQUEST\"}";
		String name = ref.startsWith("city-") ? row.s("name") : row.s("title"), city = ref.startsWith("city-") ? row.s("name") : row.s("city");
		return "{\"status\":\"OK\",\"result\":{\"name\":" + Xml.json(name) + ",\"address_components\":[{\"long_name\":" + Xml.json(city)
				+ ",\"types\":[\"locality\",\"political\"]},{\"long_name\":" + Xml.json(row.s("state"))
				+ ",\"types\":[\"administrative_area_level_1\",\"political\"]},{\"long_name\":" + Xml.json(countryName(r.store, row.s("country")))
				+ ",\"types\":[\"country\",\"political\"]}]}}";
	}

	// ---- helpers -------------------------------------------------------------------------------------

	static String countryName(Store s, String code) {
		Row c = s.country(code);
		return c == null ? code : c.s("name");
	}

	static String or(String v, String def) {
		return v.trim().isEmpty() ? def : v;
	}

	/** A decimal number, NaN when it is none (e.g. "null" from Places_List before Places ran). */
	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
