// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.Map;

/**
 * Start and account area: password and social logins, user name, phone check,
 * profile details, badge counts, logout, rating prompt, user type, privacy and notification
 * settings; the password-recovery and privacy-policy pages.
 */
class AccountCalls {

	static void register(Map<String, Call> calls) {
		calls.put("validateUserPass", AccountCalls::validateUserPass);
		calls.put("retornarNombreUsuario", AccountCalls::retornarNombreUsuario);
		calls.put("facebookLoginID", r -> socialLogin(r, "facebook", r.str("fbid"), r.str("name")));
		calls.put("providerLoginID", r -> socialLogin(r, r.str("provider").trim().toLowerCase(), r.str("provider_user_id"), r.str("name")));
		calls.put("facebookLogin", AccountCalls::facebookLogin);
		calls.put("validatePhone", AccountCalls::validatePhone);
		calls.put("getUserDetails", AccountCalls::getUserDetails);
		calls.put("getMessagesFriendsNotifications", AccountCalls::getMessagesFriendsNotifications);
		calls.put("logoutUser", AccountCalls::logoutUser);
		calls.put("pedidoDeRecomendar", AccountCalls::pedidoDeRecomendar);
		calls.put("tipoUsuario", r -> Xml.one("tipoUsuario", "Result", r.user().is("admin") ? "1" : "0"));
		calls.put("getPrivacySettings", AccountCalls::getPrivacySettings);
		calls.put("updatePrivacySettings", AccountCalls::updatePrivacySettings);
		calls.put("getNotificationsSettings", AccountCalls::getNotificationsSettings);
		calls.put("setNotificationsSettings", AccountCalls::setNotificationsSettings);
		calls.put("/" + WebServer.SERVICE_HOST + "/frontend-bs/password_recovery.php", AccountCalls::passwordRecovery);
		calls.put("/www.sample-site.example/index.php", AccountCalls::privacyPolicy);
	}

	// ---- logins --------------------------------------------------------------------------------

	/** user (username or e-mail) and pass: <Users><ID> -1 for wrong credentials, else the id, a session token and the registration state. */
	static String validateUserPass(Req r) {
		String login = r.str("user").trim();
		Row u = r.store.userByName(login);
		if (u == null)
			u = r.store.userByEmail(login);
		if (u == null || u.is("deactivated") || !r.store.checkPassword(u, r.str("pass")))
			return Xml.one("Users", "ID", "-1");
		return new Xml().open("Users").add("ID", u.id()).add("sessionToken", r.store.login(u))
				.add("hasCompletedRegistration", registered(u)).toString();
	}

	/** "1" complete, "0" sign-up to finish, "-1" as the app knows it (it then goes on as "1"). */
	static String registered(Row u) {
		return u.s("registered").isEmpty() ? "1" : u.s("registered");
	}

	static String retornarNombreUsuario(Req r) {
		Row u = r.me();
		return Xml.one("retornarNombreUsuario", "Result", u == null ? "" : u.s("username"));
	}

	/**
	 * Facebook / Google login: a known provider id logs in; else username "-1" asks for a user name
	 * (ID -1), a taken one asks again (ID -2), a free one makes the account (sign-up to finish).
	 * ID -3: failure.
	 */
	static String socialLogin(Req r, String column, String providerId, String name) {
		providerId = providerId.trim();
		if (providerId.isEmpty() || column.isEmpty())
			return socialId("-3");
		Row u = r.store.find("users", column, providerId);
		if (u == null) {
			u = newSocialUser(r, name);
			if (u == null)
				return socialId(r.str("username").trim().isEmpty() || r.str("username").trim().equals("-1") ? "-1" : "-2");
			u.set(column, providerId);
		}
		return socialLoggedIn(r, u);
	}

	/** A new account named by the username parameter, or null when it is "-1"/empty or taken. */
	static Row newSocialUser(Req r, String name) {
		String username = r.str("username").trim();
		if (username.isEmpty() || username.equals("-1") || r.store.userByName(username) != null)
			return null;
		return r.store.addUser(username, "", name.trim().isEmpty() ? username : name.trim(), r.str("email").trim());
	}

	static String socialLoggedIn(Req r, Row u) {
		if (u.is("deactivated"))
			return socialId("-3");
		return new Xml().open("Users").open("User").add("ID", u.id()).add("sessionToken", r.store.login(u))
				.add("hasCompletedRegistration", registered(u)).toString();
	}

	static String socialId(String id) {
		return new Xml().open("Users").open("User").add("ID", id).toString();
	}

	/** The older Facebook login (MainFragment1): no Facebook id, the account is found by e-mail. */
	static String facebookLogin(Req r) {
		String email = r.str("email").trim();
		Row u = r.store.userByEmail(email);
		if (u == null) {
			u = newSocialUser(r, r.str("usrname"));
			if (u == null)
				return socialId(r.str("username").trim().isEmpty() || r.str("username").trim().equals("-1") ? "-1" : "-2");
		}
		return socialLoggedIn(r, u);
	}

	/** validationcode against the code the user was sent (column phoneCode). */
	static String validatePhone(Req r) {
		Row u = r.token().isEmpty() ? r.store.user(r.str("user").trim()) : r.me();
		String code = r.str("validationcode").trim();
		boolean ok = u != null && !u.s("phoneCode").isEmpty() && u.s("phoneCode").equals(code);
		if (ok)
			u.set("phoneValidated", "1").set("phoneCode", "");
		return Xml.one("Verification", "Result", ok ? "1" : "0");
	}

	// ---- home ----------------------------------------------------------------------------------

	/**
	 * userid (Home) or userId (GetUserDetailsTask), asked by requestingUserID: <Users><User> with
	 * the profile. No <User> for an unknown or deactivated user, or across a block.
	 */
	static String getUserDetails(Req r) {
		Row asker = r.token().isEmpty() ? r.store.user(r.str("requestingUserID").trim()) : r.me();
		Row u = r.store.user(r.any("userid", "userId"));
		Xml x = new Xml().open("Users");
		if (u == null || u.is("deactivated") || asker != null && r.store.blocked(asker.id(), u.id()))
			return x.toString();
		Row c = r.store.country(u.s("country"));
		String pic = r.img(Store.picture(u, "picture", "user"));
		return x.open("User").add("ID", u.id()).add("usrname", u.s("name")).add("username", u.s("username"))
				.add("email", u.s("email")).add("sex", u.s("sex")).add("birth", u.s("birth"))
				.add("sexualorientation", u.s("orientation")).add("sentimentalsituation", u.s("relation"))
				.add("countryid", c == null ? "" : c.id()).add("countryname", c == null ? "" : c.s("name"))
				.add("state", u.s("state")).add("city", u.s("city")).add("phone", u.s("phone"))
				.add("about", u.s("about")).add("avatar", pic).add("thumb", pic)
				.add("cover", r.img(Store.picture(u, "cover", "cover")))
				.add(ProfileCalls.details(r.store, asker, u), ProfileCalls.DETAILS).toString();
	}

	/**
	 * Badge counts of what the lists show: unseen notifications, friend requests waiting (from active
	 * users), unread messages not removed; none from users blocked either way.
	 */
	static String getMessagesFriendsNotifications(Req r) {
		Row u = r.user();
		int notifications = 0, requests = 0, messages = 0;
		for (Row n : r.store.where("notifications", "user", u.id()))
			if (!n.is("seen") && !r.store.blocked(u.id(), n.s("from")))
				notifications++;
		for (Row q : r.store.where("friend_requests", "to", u.id())) {
			Row from = r.store.user(q.s("from"));
			if (from != null && !from.is("deactivated") && !r.store.blocked(u.id(), from.id()))
				requests++;
		}
		for (Row m : r.store.where("messages", "to", u.id()))
			if (!m.is("read") && !m.is("delTo") && !r.store.blocked(u.id(), m.s("from")))
				messages++;
		return new Xml().open("Notifications").add("QuantityNotifications", notifications)
				.add("QuantityFriendRequests", requests).add("QuantityUnreadMessages", messages).toString();
	}

	/** Ends the session of miToken, or every session of userID when no token is sent. */
	static String logoutUser(Req r) {
		String t = r.token();
		if (!t.isEmpty()) {
			r.store.logout(t);
			return Xml.one("LogoutRes", "Result", "1");
		}
		Row u = r.store.user(r.any("userID"));
		if (u != null)
			r.store.logoutAll(u.id());
		return Xml.one("LogoutRes", "Result", u == null ? "0" : "1");
	}

	/** When the app asks for a rating: after vecesAbierto launches and diasInstalado days ([config]). */
	static String pedidoDeRecomendar(Req r) {
		return new Xml().open("parametros").add("vecesAbierto", number(r.store.config("vecesAbierto"), 5))
				.add("diasInstalado", number(r.store.config("diasInstalado"), 3)).toString();
	}

	static int number(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---- settings ------------------------------------------------------------------------------

	/** Privacy codes: 0 public, 30 friends, 40 private. */
	static String getPrivacySettings(Req r) {
		Row u = r.user();
		return new Xml().open("privacy").add("picsPrivacy", privacy(u, "picsPrivacy"))
				.add("friendsPrivacy", privacy(u, "friendsPrivacy")).add("videosPrivacy", privacy(u, "videosPrivacy"))
				.add("postsPrivacy", privacy(u, "postsPrivacy")).toString();
	}

	static String privacy(Row u, String column) {
		return u.s(column).isEmpty() ? "0" : u.s(column);
	}

	/** photosPrivacy, friendsPrivacy, videosPrivacy (and postsPrivacy when sent), each 0/30/40. */
	static String updatePrivacySettings(Req r) {
		Row u = r.user();
		String[][] fields = { { "photosPrivacy", "picsPrivacy" }, { "friendsPrivacy", "friendsPrivacy" },
				{ "videosPrivacy", "videosPrivacy" }, { "postsPrivacy", "postsPrivacy" } };
		for (String[] f : fields)
			if (r.has(f[0]) && !r.str(f[0]).trim().matches("0|30|40"))
				return new Xml().open("Result").add("RESULT", "0").toString();
		for (String[] f : fields)
			if (r.has(f[0]))
				u.set(f[1], r.str(f[0]).trim());
		return new Xml().open("Result").add("RESULT", "1").toString();
	}

	static final String[] NOTIFY = { "notifyMessages", "notifyFriendRequest", "notifyLikes", "notifyComments",
			"notifyFriendApproved", "notifyPosts" };

	/** E-mail notification switches, "1" on. */
	static String getNotificationsSettings(Req r) {
		Row u = r.user();
		Xml x = new Xml().open("EmailNotifications");
		for (String n : NOTIFY)
			x.add(n, u.is(n) ? "1" : "0");
		return x.toString();
	}

	static String setNotificationsSettings(Req r) {
		Row u = r.user();
		for (String n : NOTIFY)
			if (r.has(n) && !r.str(n).trim().matches("0|1"))
				return Xml.one("setNotificationsResult", "result", "0");
		for (String n : NOTIFY)
			if (r.has(n))
				u.set(n, r.str(n).trim());
		return Xml.one("setNotificationsResult", "result", "1");
	}

	// ---- pages ---------------------------------------------------------------------------------

	static String pageLang(Req r) {
		String l = r.raw("lang").trim().toLowerCase();
		return l.startsWith("pt") ? "pt" : l.startsWith("es") ? "es" : "en";
	}

	static String page(String lang, String title, String body) {
		return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + Xml.esc(title)
				+ "</title></head><body style=\"font-family:sans-serif;margin:16px;color:#222\"><h2>" + Xml.esc(title)
				+ "</h2>" + body + "</body></html>";
	}

	/** A form: e-mail in; it says whether an account has that e-mail (and, if so, records the recovery mail). */
	static String passwordRecovery(Req r) {
		r.type = "text/html; charset=UTF-8";
		String l = pageLang(r);
		int i = l.equals("pt") ? 1 : l.equals("es") ? 2 : 0;
		String[] title = { "Password recovery", "Recuperar senha", "Recuperar contraseña" };
		String[] ask = { "Type the e-mail of your account and we will send you a link to choose a new password.",
				"Digite o e-mail da sua conta e enviaremos um link para escolher uma nova senha.",
				"Escribe el e-mail de tu cuenta y te enviaremos un enlace para elegir una nueva contraseña." };
		String[] sent = { "We have sent the instructions to %s.", "Enviamos as instruções para %s.",
				"Hemos enviado las instrucciones a %s." };
		String[] none = { "There is no account with the e-mail %s.", "Não há nenhuma conta com o e-mail %s.",
				"No hay ninguna cuenta con el e-mail %s." };
		String[] send = { "Send", "Enviar", "Enviar" };
		String email = r.raw("email").trim();
		String answer = "";
		if (r.has("email")) {
			Row u = r.store.userByEmail(email);
			boolean found = u != null && !u.is("deactivated");
			if (found)
				r.store.insert("mails", Row.of("to", u.s("email"), "subject", title[i], "user", u.id(), "date", Store.now()));
			answer = "<p id=\"answer\" style=\"color:" + (found ? "#1b5e20" : "#b71c1c") + "\">"
					+ Xml.esc(String.format(found ? sent[i] : none[i], email)) + "</p>";
		}
		return page(l, title[i], answer + "<p>" + ask[i] + "</p>"
				+ "<form method=\"get\" action=\"password_recovery.php\"><input type=\"hidden\" name=\"lang\" value=\"" + l
				+ "\"><p><input type=\"email\" name=\"email\" required style=\"width:100%;padding:8px\" placeholder=\"e-mail\" value=\""
				+ Xml.esc(email) + "\"></p><p><button type=\"submit\" style=\"padding:8px 24px\">" + send[i]
				+ "</button></p></form>");
	}

	static String privacyPolicy(Req r) {
		r.type = "text/html; charset=UTF-8";
		String l = pageLang(r);
		if (l.equals("pt"))
			return page(l, "Política de privacidade", "<p>Guardamos os dados que você nos dá (perfil, publicações, fotos, mensagens) "
					+ "e a sua posição, quando você decide compartilhá-la, só para fazer o aplicativo funcionar.</p>"
					+ "<p>As suas configurações de privacidade decidem quem vê as suas fotos, vídeos e amigos. "
					+ "Não vendemos os seus dados. Você pode desativar a sua conta quando quiser, nas configurações.</p>");
		if (l.equals("es"))
			return page(l, "Política de privacidad", "<p>Guardamos los datos que nos das (perfil, publicaciones, fotos, mensajes) "
					+ "y tu posición, cuando decides compartirla, solo para que la aplicación funcione.</p>"
					+ "<p>Tus ajustes de privacidad deciden quién ve tus fotos, vídeos y amigos. "
					+ "No vendemos tus datos. Puedes desactivar tu cuenta cuando quieras, en los ajustes.</p>");
		return page(l, "Privacy policy", "<p>We keep the data you give us (profile, posts, pictures, messages) "
				+ "and your position, when you choose to share it, only to make the app work.</p>"
				+ "<p>Your privacy settings decide who sees your pictures, videos and friends. "
				+ "We do not sell your data. You can deactivate your account at any time in the settings.</p>");
	}
}
