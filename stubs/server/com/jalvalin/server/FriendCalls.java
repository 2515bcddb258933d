// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Friends and users area: pending friend requests, a user's
 * friends paged, the user list by filters, the user search as one types, and the countries, states
 * and cities of the data file. Users blocked either way are listed nowhere.
 */
class FriendCalls {

	static void register(Map<String, Call> calls) {
		calls.put("listPendingFriendshipRequests", FriendCalls::listPendingFriendshipRequests);
		calls.put("listfriends", FriendCalls::listfriends);
		calls.put("getUsersByFilter", FriendCalls::getUsersByFilter);
		calls.put("searchUsersAsTyping", FriendCalls::searchUsersAsTyping);
		calls.put("getCountries", FriendCalls::getCountries);
		calls.put("getCountryStates", FriendCalls::getCountryStates);
		calls.put("getCountryStateCities", FriendCalls::getCountryStateCities);
	}

	/** A user the requester may see listed: another one, active, not blocked either way. */
	static boolean visible(Store s, Row me, Row u) {
		return u != null && !u.id().equals(me.id()) && !u.is("deactivated") && !s.blocked(me.id(), u.id());
	}

	/** Requests waiting for the user: <Request> from_userid, request_id, from_picture, msg, from_username. */
	static String listPendingFriendshipRequests(Req r) {
		Row me = r.user();
		Xml x = new Xml().open("Requests");
		for (Row q : r.store.where("friend_requests", "to", me.id())) {
			Row from = r.store.user(q.s("from"));
			if (visible(r.store, me, from))
				x.open("Request").add("from_userid", from.id()).add("request_id", q.id())
						.add("from_picture", r.img(Store.picture(from, "picture", "user"))).add("msg", q.s("msg"))
						.add("from_username", from.s("username")).close();
		}
		return x.toString();
	}

	/** The friends of userID as the requester may see them (friendsPrivacy), by user name, amountfriends a page. */
	static String listfriends(Req r) {
		Row me = r.user(), owner = r.store.user(r.str("userID").trim());
		Xml x = new Xml().open("Friends");
		if (owner == null || !owner.id().equals(me.id()) && (r.store.blocked(me.id(), owner.id())
				|| owner.i("friendsPrivacy") >= 40 || owner.i("friendsPrivacy") >= 30 && !r.store.friends(me.id(), owner.id())))
			return x.toString();
		List<Row> list = new ArrayList<>();
		for (String id : r.store.friendIds(owner.id())) {
			Row f = r.store.user(id);
			if (f != null && !f.is("deactivated") && !r.store.blocked(me.id(), f.id()))
				list.add(f);
		}
		list.sort(Comparator.comparing(u -> u.s("username").toLowerCase()));
		for (Row f : page(list, r.num("amountfriends", 20), r.num("page", 0))) {
			x.open("Friend").add("userid", f.id()).add("friendshipid", link(r.store, owner.id(), f.id()).id())
					.add("picture", r.img(Store.picture(f, "picture", "user"))).add("username", f.s("username"))
					.add("sentimentalsituation", f.s("relation")).add("country", countryName(r.store, f)).close();
		}
		return x.toString();
	}

	/** Users by the filters of Users_Search (each empty = none), amountusers a page. */
	static String getUsersByFilter(Req r) {
		Row me = r.user();
		String name = r.str("usrname").trim().toLowerCase(), country = r.str("country").trim(), state = r.str("state").trim(),
				city = r.str("city").trim(), gender = r.str("gender").trim(), orn = r.str("orn").trim(), relation = r.str("relation").trim();
		Row c = country.isEmpty() ? null : r.store.country(country);
		int min = r.num("age_min", -1), max = r.num("age_max", 1000);
		List<Row> list = new ArrayList<>();
		for (Row u : r.store.table("users")) {
			if (!visible(r.store, me, u) || !u.s("username").toLowerCase().contains(name)
					|| !country.isEmpty() && (c == null || !c.id().equals(u.s("country")))
					|| !state.isEmpty() && !state.equalsIgnoreCase(u.s("state")) || !city.isEmpty() && !city.equalsIgnoreCase(u.s("city"))
					|| !gender.isEmpty() && !gender.equalsIgnoreCase(u.s("sex")) || !orn.isEmpty() && !orn.equalsIgnoreCase(u.s("orientation"))
					|| !relation.isEmpty() && !relation.equalsIgnoreCase(u.s("relation")))
				continue;
			int age = age(u);
			if (age >= min && age <= max)
				list.add(u);
		}
		Xml x = new Xml().open("Users");
		for (Row u : page(list, r.num("amountusers", 20), r.num("page", 0))) {
			Row link = link(r.store, me.id(), u.id());
			x.open("User").add("userid", u.id()).add("username", u.s("username")).add("picture", r.img(Store.picture(u, "picture", "user")))
					.add(u, "sex").add("country", countryName(r.store, u)).add(u, "city").add("sexualorientation", u.s("orientation"))
					.add("sentimentalsituation", u.s("relation")).add("isonline", "0").add("isFriend", link == null ? "0" : "1");
			if (link != null)
				x.add("friendshipid", link.id());
			x.close();
		}
		return x.toString();
	}

	/** The friendship of a and b, else a request waiting between them, else null. */
	static Row link(Store s, String a, String b) {
		Row l = s.find("friends", "user", a, "friend", b);
		if (l == null)
			l = s.find("friends", "user", b, "friend", a);
		if (l == null)
			l = s.find("friend_requests", "from", a, "to", b);
		return l != null ? l : s.find("friend_requests", "from", b, "to", a);
	}

	/** Whole years since birth (yyyy-MM-dd); -1 when unknown. */
	static int age(Row u) {
		try {
			return Period.between(LocalDate.parse(u.s("birth")), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String countryName(Store s, Row u) {
		Row c = s.byId("countries", u.s("country"));
		return c == null ? "" : c.s("name");
	}

	static List<Row> page(List<Row> list, int size, int page) {
		int from = Math.max(0, page) * Math.max(1, size);
		return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + Math.max(1, size)));
	}

	/** Users whose user name holds the typed text (Add_Recipient): <User> id, username. */
	static String searchUsersAsTyping(Req r) {
		Row me = r.user();
		String typed = r.str("typedchars").trim().toLowerCase();
		Xml x = new Xml().open("Users");
		for (Row u : r.store.table("users"))
			if (!typed.isEmpty() && visible(r.store, me, u) && u.s("username").toLowerCase().contains(typed))
				x.open("User").add("id", u.id()).add("username", u.s("username")).close();
		return x.toString();
	}

	/** <Country> id, name, countrycode, by name. */
	static String getCountries(Req r) {
		List<Row> list = new ArrayList<>(r.store.table("countries"));
		list.sort(Comparator.comparing(c -> c.s("name")));
		Xml x = new Xml().open("Countries");
		for (Row c : list)
			x.open("Country").add("id", c.id()).add("name", c.s("name")).add("countrycode", c.s("code")).close();
		return x.toString();
	}

	/** <State> name-id of the country given by code, id or name; none for an unknown one. */
	static String getCountryStates(Req r) {
		Row c = r.str("countryID").trim().isEmpty() ? null : r.store.country(r.str("countryID"));
		Xml x = new Xml().open("States");
		if (c != null)
			for (Row s : r.store.where("states", "country", c.s("code")))
				x.open("State").add("name-id", s.s("name")).close();
		return x.toString();
	}

	/** <City> name-id of the state (a name) of the country. */
	static String getCountryStateCities(Req r) {
		Row c = r.str("countryID").trim().isEmpty() ? null : r.store.country(r.str("countryID"));
		Xml x = new Xml().open("Cities");
		if (c != null)
			for (Row s : r.store.where("cities", "country", c.s("code"), "state", r.str("stateID").trim()))
				x.open("City").add("name-id", s.s("name")).close();
		return x.toString();
	}
}
