// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.Base64;
import java.util.Map;

/**
 * Sign-up, profile and settings area: the new
 * account, saving the profile, deactivation, profile and cover pictures, friendships (one id for a
 * request and the friendship it becomes), blocks.
 */
class ProfileCalls {

	static void register(Map<String, Call> calls) {
		calls.put("registerUser", ProfileCalls::registerUser);
		calls.put("updateUserDetails", ProfileCalls::updateUserDetails);
		calls.put("deactivateUser", ProfileCalls::deactivateUser);
		calls.put("changeProfilePic", r -> changePicture(r, "picture"));
		calls.put("changeCoverPic", r -> changePicture(r, "cover"));
		calls.put("requestFriendship", ProfileCalls::requestFriendship);
		calls.put("acceptFriendship", ProfileCalls::acceptFriendship);
		calls.put("declineFriendship", ProfileCalls::declineFriendship);
		calls.put("blockUser", ProfileCalls::blockUser);
		calls.put("getBlockedUsers", ProfileCalls::getBlockedUsers);
		calls.put("unblockUser", ProfileCalls::unblockUser);
	}

	static String result(Object value) {
		return Xml.one("Result", "RESULT", value);
	}

	// ---- account -------------------------------------------------------------------------------

	/** A new account (sign-up to finish in Sign_Up_Two): ID -1 the user name is taken, -2 the e-mail. */
	static String registerUser(Req r) {
		String username = r.str("username").trim(), email = r.str("email").trim(), pass = r.str("pass").trim();
		if (username.isEmpty() || email.isEmpty() || pass.isEmpty())
			return Xml.error("user name, e-mail and password are needed");
		if (r.store.userByName(username) != null)
			return Xml.one("Users", "ID", "-1");
		if (r.store.userByEmail(email) != null)
			return Xml.one("Users", "ID", "-2");
		Row u = r.store.addUser(username, pass, "", email);
		return new Xml().open("Users").add("ID", u.id()).add("sessionToken", r.store.login(u))
				.add("hasCompletedRegistration", "0").toString();
	}

	/** The parameters named as getUserDetails' elements -> users' columns. */
	static final String[][] FIELDS = { { "usrname", "name" }, { "username", "username" }, { "email", "email" },
			{ "sex", "sex" }, { "birth", "birth" }, { "sexualorientation", "orientation" },
			{ "sentimentalsituation", "relation" }, { "phone", "phone" }, { "countryid", "country" },
			{ "state", "state" }, { "city", "city" }, { "about", "about" } };

	/** Sets the fields sent (RESULT 1), -1 user name or -2 e-mail of another user, 0 failure. */
	static String updateUserDetails(Req r) {
		Row u = r.me();
		if (u == null)
			return result("0");
		for (String f : new String[] { "username", "email" })
			if (r.has(f) && r.str(f).trim().isEmpty())
				return result("0");
		Row other = r.has("username") ? r.store.userByName(r.str("username").trim()) : null;
		if (other != null && other != u)
			return result("-1");
		other = r.has("email") ? r.store.userByEmail(r.str("email").trim()) : null;
		if (other != null && other != u)
			return result("-2");
		for (String[] f : FIELDS) {
			if (!r.has(f[0]))
				continue;
			String v = r.str(f[0]).trim();
			if (f[1].equals("country") && !v.isEmpty()) {
				Row c = r.store.country(v);
				v = c == null ? "" : c.id();
			}
			u.set(f[1], v);
		}
		if (u.s("registered").equals("0") && !u.s("name").isEmpty() && !u.s("sex").isEmpty()
				&& !u.s("birth").isEmpty() && !u.s("country").isEmpty())
			u.set("registered", "1");
		return result("1");
	}

	/** The account can't log in any more; its sessions end. */
	static String deactivateUser(Req r) {
		Row u = r.user();
		u.set("deactivated", "1");
		r.store.logoutAll(u.id());
		return result("1");
	}

	/** Form body: picture (base64 JPEG), extension, userid: the user's picture or cover becomes it. */
	static String changePicture(Req r, String column) {
		Row u = r.user();
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(r.raw("picture").replace(' ', '+'));
		} catch (IllegalArgumentException e) {
			return result("0");
		}
		if (jpeg.length == 0)
			return result("0");
		String ext = r.str("extension").trim().isEmpty() ? "jpg" : r.str("extension").trim();
		String path = r.store.putImage("uploads/" + column + "-" + u.id() + "-" + System.nanoTime() + "." + ext, jpeg);
		u.set(column, path);
		return result("1");
	}

	// ---- getUserDetails' profile elements (AccountCalls adds them) ---------------------------------

	static final String[] DETAILS = { "picturecount", "videocount", "friendcount", "friendship", "friendshipid" };

	/** Counts of what the asker may see (privacy) and, for another user, the friendship between the two. */
	static Row details(Store s, Row asker, Row u) {
		int friends = 0;
		for (String id : s.friendIds(u.id()))
			if (s.user(id) != null && !s.user(id).is("deactivated"))
				friends++;
		Row d = Row.of("picturecount", maysee(s, asker, u, "picsPrivacy") ? s.where("pictures", "user", u.id()).size() : 0,
				"videocount", maysee(s, asker, u, "videosPrivacy") ? s.where("videos", "user", u.id()).size() : 0,
				"friendcount", maysee(s, asker, u, "friendsPrivacy") ? friends : 0);
		if (asker == null || asker.id().equals(u.id()))
			return d;
		Row link = s.find("friends", "user", asker.id(), "friend", u.id());
		if (link == null)
			link = s.find("friends", "user", u.id(), "friend", asker.id());
		Row sent = s.find("friend_requests", "from", asker.id(), "to", u.id()), got = s.find("friend_requests", "from", u.id(), "to", asker.id());
		if (link != null)
			return d.set("friendship", "friend").set("friendshipid", link.id());
		if (sent != null)
			return d.set("friendship", "req_sent").set("friendshipid", sent.id());
		if (got != null)
			return d.set("friendship", "req_received").set("friendshipid", got.id());
		return d.set("friendship", "none");
	}

	/** Privacy: 0 everyone, 30 friends, 40 only the owner. */
	static boolean maysee(Store s, Row asker, Row u, String privacy) {
		return asker != null && asker.id().equals(u.id()) || u.i(privacy) == 0
				|| u.i(privacy) == 30 && asker != null && s.friends(asker.id(), u.id());
	}

	// ---- friendships (friend_requests: from, to, msg, date; friends: user, friend, date) ------------

	/** A new request id that no friendship has either: an accepted request keeps its id. */
	static String newLinkId(Store s) {
		return String.valueOf(Math.max(Integer.parseInt(s.nextId("friends")), Integer.parseInt(s.nextId("friend_requests"))));
	}

	/** A notification for the receiver, when its setting allows it and it is someone else. */
	static void notify(Store s, Row to, Row from, String type, String setting, String text) {
		if (to.id().equals(from.id()) || !to.is(setting))
			return;
		s.insert("notifications", Row.of("user", to.id(), "from", from.id(), "type", type, "element", from.id(),
				"text", from.s("name").isEmpty() ? from.s("username") + " " + text : from.s("name") + " " + text,
				"date", Store.now(), "seen", "0"));
	}

	/** The request becomes a friendship with the same id; its sender is told. */
	static void accept(Store s, Row request) {
		s.remove("friend_requests", request);
		s.insert("friends", Row.of("id", request.id(), "user", request.s("from"), "friend", request.s("to"), "date", Store.now()));
		Row from = s.user(request.s("from")), to = s.user(request.s("to"));
		if (from != null && to != null)
			notify(s, from, to, "friendaccepted", "notifyFriendApproved", "accepted your friend request");
	}

	/** userFrom asks userTo; towards a user who already asked, it accepts that request. */
	static String requestFriendship(Req r) {
		Row me = r.user(), to = r.store.user(r.str("userTo").trim());
		if (to == null || to.id().equals(me.id()) || to.is("deactivated") || r.store.blocked(me.id(), to.id())
				|| r.store.friends(me.id(), to.id()))
			return Xml.one("Request", "Result", "0");
		Row theirs = r.store.find("friend_requests", "from", to.id(), "to", me.id());
		if (theirs != null) {
			accept(r.store, theirs);
		} else if (r.store.find("friend_requests", "from", me.id(), "to", to.id()) == null) {
			r.store.insert("friend_requests", Row.of("id", newLinkId(r.store), "from", me.id(), "to", to.id(),
					"msg", r.str("msg").trim(), "date", Store.now()));
			notify(r.store, to, me, "friendrequest", "notifyFriendRequest", "sent you a friend request");
		}
		return Xml.one("Request", "Result", "1");
	}

	/** requestID: a request to the session's user. */
	static String acceptFriendship(Req r) {
		Row me = r.user(), request = r.store.find("friend_requests", "id", r.str("requestID").trim(), "to", me.id());
		if (request == null)
			return Xml.one("AcceptedRequest", "Result", "0");
		accept(r.store, request);
		return Xml.one("AcceptedRequest", "Result", "1");
	}

	/** requestID: a request to or from the session's user (declined or cancelled), or a friendship (ended). */
	static String declineFriendship(Req r) {
		Row me = r.user();
		String id = r.str("requestID").trim();
		for (String[] t : new String[][] { { "friend_requests", "from", "to" }, { "friends", "user", "friend" } }) {
			Row l = r.store.byId(t[0], id);
			if (l != null && (l.s(t[1]).equals(me.id()) || l.s(t[2]).equals(me.id()))) {
				r.store.remove(t[0], l);
				return Xml.one("DeclinedRequest", "Result", "1");
			}
		}
		return Xml.one("DeclinedRequest", "Result", "0");
	}

	// ---- blocks (blocks: user, blocked, date) -----------------------------------------------------

	/** Blocks the user; friendship and requests between the two end. */
	static String blockUser(Req r) {
		Row me = r.user(), other = r.store.user(r.str("blockedUserID").trim());
		if (other == null || other.id().equals(me.id()))
			return Xml.one("BlockedUsersResult", "Result", "0");
		if (r.store.find("blocks", "user", me.id(), "blocked", other.id()) == null)
			r.store.insert("blocks", Row.of("user", me.id(), "blocked", other.id(), "date", Store.now()));
		for (String[] t : new String[][] { { "friend_requests", "from", "to" }, { "friends", "user", "friend" } })
			r.store.table(t[0]).removeIf(l -> l.s(t[1]).equals(me.id()) && l.s(t[2]).equals(other.id())
					|| l.s(t[1]).equals(other.id()) && l.s(t[2]).equals(me.id()));
		return Xml.one("BlockedUsersResult", "Result", "1");
	}

	/** <BlockedUser> BlockID, BlockedUserID, BlockedUserAvatar, BlockedUserName of the user's blocks. */
	static String getBlockedUsers(Req r) {
		Row me = r.user();
		Xml x = new Xml().open("BlockedUsers");
		for (Row b : r.store.where("blocks", "user", me.id())) {
			Row u = r.store.user(b.s("blocked"));
			if (u != null)
				x.open("BlockedUser").add("BlockID", b.id()).add("BlockedUserID", u.id())
						.add("BlockedUserAvatar", r.img(Store.picture(u, "picture", "user")))
						.add("BlockedUserName", u.s("username")).close();
		}
		return x.toString();
	}

	/** blockID: one of the session user's blocks. */
	static String unblockUser(Req r) {
		Row me = r.user(), b = r.store.find("blocks", "id", r.str("blockID").trim(), "user", me.id());
		if (b != null)
			r.store.remove("blocks", b);
		return Xml.one("unBlockedUsersResult", "Result", b == null ? "0" : "1");
	}
}
