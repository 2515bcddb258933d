// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages and notifications area: conversations between two users, the web chat room
 * page, the notification list. Table messages: parent (the conversation's first message id), from,
 * to, subject, body, date, read (1 once "to" has read it), delFrom / delTo (1 once the sender /
 * receiver removed the conversation for himself). Table chat_room: user, text, date (the web chat).
 */
class MessageCalls {
	/** Notifications a page of getUserNotifications. */
	static final int PAGE = 10;

	static void register(Map<String, Call> calls) {
		calls.put("getLatestMessagesToFromUserEmoji", MessageCalls::getLatestMessages);
		calls.put("getConversationMessagesEmoji", MessageCalls::getConversation);
		calls.put("sendMessageEmoji", MessageCalls::sendMessage);
		calls.put("removeMessage", MessageCalls::removeMessage);
		calls.put("getUserNotifications", MessageCalls::getUserNotifications);
		calls.put("startChat", MessageCalls::startChat);
	}

	/** The session's user, else the one the parameter names (the app sends its own id in each call). */
	static Row caller(Req r, String param) {
		Row u = r.me();
		if (u == null)
			u = r.store.user(r.str(param).trim());
		if (u == null)
			throw new Req.Fail("no such user");
		return u;
	}

	/** True when the message is one of the user's and he has not removed it. */
	static boolean visible(Row m, String uid) {
		return m.s("from").equals(uid) && !m.is("delFrom") || m.s("to").equals(uid) && !m.is("delTo");
	}

	static String other(Row m, String uid) {
		return m.s("from").equals(uid) ? m.s("to") : m.s("from");
	}

	static String thumb(Req r, Row u) {
		return r.img(Store.picture(u == null ? new Row() : u, "picture", "user"));
	}

	static final Comparator<Row> OLDEST_FIRST = Comparator.comparing((Row m) -> m.s("date")).thenComparingInt(m -> m.i("id"));

	/** userID: one Message a conversation (its latest message, the other user's name and picture), newest first. */
	static String getLatestMessages(Req r) {
		String me = caller(r, "userID").id();
		Map<String, Row> latest = new LinkedHashMap<>();
		Map<String, Boolean> unread = new LinkedHashMap<>();
		for (Row m : r.store.table("messages")) {
			if (!visible(m, me) || r.store.blocked(me, other(m, me)))
				continue;
			Row l = latest.get(m.s("parent"));
			if (l == null || OLDEST_FIRST.compare(m, l) > 0)
				latest.put(m.s("parent"), m);
			if (m.s("to").equals(me) && !m.is("read"))
				unread.put(m.s("parent"), true);
		}
		List<Row> threads = new ArrayList<>(latest.values());
		threads.sort(OLDEST_FIRST.reversed());
		Xml x = new Xml().open("Messages");
		for (Row m : threads) {
			Row with = r.store.user(other(m, me));
			x.open("Message").add("parentMsgID", m.s("parent")).add("userIDFrom", m.s("from"))
					.add("userFromName", with == null ? "" : with.s("name")).add("posted_on", m.s("date"))
					.add("subject", m.s("subject")).add("body", Req.enc(m.s("body")))
					.add("is_read", unread.containsKey(m.s("parent")) ? "0" : "1")
					.add("user_thumb", thumb(r, with)).close();
		}
		return x.toString();
	}

	/** parentID, userID: the conversation's messages the user may see, oldest first; those to him become read. */
	static String getConversation(Req r) {
		String me = caller(r, "userID").id();
		List<Row> list = new ArrayList<>();
		for (Row m : r.store.where("messages", "parent", r.str("parentID").trim()))
			if (visible(m, me))
				list.add(m);
		list.sort(OLDEST_FIRST);
		Xml x = new Xml().open("Messages");
		for (Row m : list) {
			Row from = r.store.user(m.s("from"));
			x.open("Message").add("id", m.id()).add("parentMsgID", m.s("parent")).add("userIDFrom", m.s("from"))
					.add("userIDTo", m.s("to")).add("userFromName", from == null ? "" : from.s("name"))
					.add("user_thumb", from == null ? "" : thumb(r, from)).add("posted_on", m.s("date"))
					.add("subject", m.s("subject")).add("body", Req.enc(m.s("body"))).add("is_read", m.is("read") ? "1" : "0")
					.close();
		}
		for (Row m : list)
			if (m.s("to").equals(me))
				m.set("read", "1");
		return x.toString();
	}

	/**
	 * userFrom, usersTo (id or "id1,id2"), message, subject, parent
	 * (empty: a new conversation with each receiver). A receiver who is unknown, deactivated, oneself or
	 * blocked either way gets nothing; a reply goes only to the other user of its conversation.
	 * RESULT 1 when at least one message was sent, else -1.
	 */
	static String sendMessage(Req r) {
		Row me = caller(r, "userFrom");
		String text = r.str("message"), parent = r.str("parent").trim();
		List<Row> thread = parent.isEmpty() ? null : r.store.where("messages", "parent", parent);
		if (thread != null && (thread.isEmpty() || !thread.get(0).s("from").equals(me.id()) && !thread.get(0).s("to").equals(me.id())))
			return result("-1");
		int sent = 0;
		for (String id : r.str("usersTo").split(",")) {
			Row to = r.store.user(id.trim());
			if (to == null || to.is("deactivated") || to.id().equals(me.id()) || r.store.blocked(me.id(), to.id()))
				continue;
			if (thread != null && !other(thread.get(0), me.id()).equals(to.id()))
				continue;
			Row m = r.store.insert("messages", Row.of("parent", parent, "from", me.id(), "to", to.id(), "subject",
					r.str("subject"), "body", text, "date", Store.now(), "read", "0"));
			if (thread == null)
				m.set("parent", m.id());
			if (to.is("notifyMessages"))
				r.store.insert("notifications", Row.of("user", to.id(), "from", me.id(), "type", "message", "element",
						m.s("parent"), "text", me.s("name") + " sent you a message", "date", Store.now(), "seen", "0"));
			sent++;
		}
		return result(sent > 0 ? "1" : "-1");
	}

	static String result(String v) {
		return Xml.one("Result", "RESULT", v);
	}

	/** userIDRemoving, msgid (the conversation): removes the conversation for that user only (what he had not read becomes read). */
	static String removeMessage(Req r) {
		String me = caller(r, "userIDRemoving").id();
		int n = 0;
		for (Row m : r.store.where("messages", "parent", r.str("msgid").trim())) {
			if (m.s("from").equals(me)) {
				m.set("delFrom", "1");
				n++;
			}
			if (m.s("to").equals(me)) {
				m.set("delTo", "1").set("read", "1");
				n++;
			}
		}
		return result(n > 0 ? "1" : "0");
	}

	/** userID, page (from 0): PAGE notifications, newest first (none from blocked users); the page served becomes seen. */
	static String getUserNotifications(Req r) {
		String me = caller(r, "userID").id();
		List<Row> all = new ArrayList<>();
		for (Row n : r.store.where("notifications", "user", me))
			if (!r.store.blocked(me, n.s("from")))
				all.add(n);
		all.sort(OLDEST_FIRST.reversed());
		int from = Math.max(0, r.num("page", 0)) * PAGE;
		List<Row> page = all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
		Xml x = new Xml().open("Notifications");
		for (Row n : page) {
			Row who = r.store.user(n.s("from"));
			x.open("Notification").add("NotificationID", n.id()).add("Notificationtype", n.s("type"))
					.add("NotifText", n.s("text")).add("Picture", thumb(r, who))
					.add("useridcausingnotification", n.s("from")).add("elementID", n.s("element"))
					.add("NotificationSeen", n.is("seen") ? "1" : "0")
					.add("username", who == null ? "" : who.s("name")).close();
		}
		for (Row n : page)
			n.set("seen", "1");
		return x.toString();
	}

	/**
	 * The web chat room (a page the app loads in a WebView by GET): the user of miToken, or of user and
	 * pass; "say" adds a line. Its form and links come back to this call.
	 */
	static String startChat(Req r) {
		r.type = "text/html; charset=UTF-8";
		Row u = r.me();
		if (u == null) {
			u = r.store.userByName(r.str("user").trim());
			if (u != null && (u.is("deactivated") || !r.store.checkPassword(u, r.str("pass"))))
				u = null;
		}
		String title = r.lang().equals("en") ? "Chat room" : "Sala de chat";
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(title).append("</title></head><body style=\"font-family:sans-serif\"><h3>").append(title).append("</h3>");
		if (u == null)
			return b.append("<p>Not logged in.</p></body></html>").toString();
		String say = r.raw("say").trim();
		if (!say.isEmpty())
			r.store.insert("chat_room", Row.of("user", u.id(), "text", say, "date", Store.now()));
		b.append("<p>").append(Xml.esc(u.s("name"))).append(" (").append(Xml.esc(u.s("username"))).append(")</p><div id=\"lines\">");
		List<Row> lines = r.store.table("chat_room");
		for (Row l : lines.subList(Math.max(0, lines.size() - 30), lines.size())) {
			Row who = r.store.user(l.s("user"));
			if (who != null && !r.store.blocked(u.id(), who.id()))
				b.append("<p><b>").append(Xml.esc(who.s("username"))).append("</b> ").append(Xml.esc(l.s("text")))
						.append(" <small>").append(l.s("date")).append("</small></p>");
		}
		b.append("</div><form method=\"get\" action=\"WebServerGPS.php\">");
		for (String p : new String[] { "miToken", "user", "pass", "lang", "code", "function" })
			if (r.has(p))
				b.append("<input type=\"hidden\" name=\"").append(p).append("\" value=\"").append(Xml.esc(r.raw(p))).append("\">");
		return b.append("<input name=\"say\"><button type=\"submit\">Send</button></form></body></html>").toString();
	}
}
