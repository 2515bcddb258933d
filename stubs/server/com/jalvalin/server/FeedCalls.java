// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Social feed area: posts (text, picture, video)
 * with their access, walls, the getLatestPosts* filters and paging, likes, comments, reports, the
 * admin's delete, the removal from a profile, and the pictures posted in the feed. Tables:
 * posts (user, to = wall owner when not the author, type text/picture/video, text (the caption of a
 * picture), photo = its pictures id, video (the link), access 0/30/40, date, reported = number of
 * reports, article/category = a shared content item), comments (post or picture, user, text, date),
 * likes (post or picture, user), reports (post, user, reason, date), pictures (user, album, path,
 * post, caption, date), albums (user, name). PostType: text "profile", picture "uploadedpic", video
 * "videos"; Like_Type and Comment_Type (My_Profile's edit picks the screen by it): "profile.status",
 * "photos", "videos". Notifications: postlike, postcomment, picturelike, picturecomment, and
 * postwall (a post on one's wall, as notifyPosts allows).
 */
class FeedCalls {

	interface Filter {
		boolean take(Store s, Row me, Row post, Row author);
	}

	static void register(Map<String, Call> calls) {
		calls.put("getLatestPosts", r -> feed(r, (s, me, p, a) -> true));
		calls.put("getLatestPostsFriends", r -> feed(r, (s, me, p, a) -> a.id().equals(me.id()) || s.friends(me.id(), a.id())));
		calls.put("getLatestPostsMen", r -> feed(r, (s, me, p, a) -> a.s("sex").equals("Hombre")));
		calls.put("getLatestPostsWomen", r -> feed(r, (s, me, p, a) -> a.s("sex").equals("Mujer")));
		calls.put("getPostsMenCountry", r -> feed(r, (s, me, p, a) -> a.s("sex").equals("Hombre") && sameCountry(me, a)));
		calls.put("getPostsWomenCountry", r -> feed(r, (s, me, p, a) -> a.s("sex").equals("Mujer") && sameCountry(me, a)));
		calls.put("getLatestPostsHashtag", r -> feed(r, (s, me, p, a) -> hasTag(p.s("text"), r.str("hashtag").trim())));
		calls.put("getLatestPostsUser", r -> feed(r, (s, me, p, a) -> p.s("user").equals(r.str("profileUserID").trim())
				|| p.s("to").equals(r.str("profileUserID").trim())));
		calls.put("getPostDetails", FeedCalls::getPostDetails);
		calls.put("postTextSN", r -> publish(r, "PostedText", "text", r.str("text"), ""));
		calls.put("postVideoSN", r -> publish(r, "PostedVideo", "video", r.str("text"), r.str("videoURL").trim()));
		calls.put("postImageSN", FeedCalls::postImageSN);
		calls.put("editarPostPropioTexto", r -> edit(r, "editarPostPropioTexto", "text"));
		calls.put("editarPostPropioImagen", r -> edit(r, "editarPostPropioImagen", "picture"));
		calls.put("editarPostPropioVideo", r -> edit(r, "editarPostPropioVideo", "video"));
		calls.put("likeSNPost", r -> likePost(r, true));
		calls.put("removeLikeSNPost", r -> likePost(r, false));
		calls.put("commentSNPost", FeedCalls::commentSNPost);
		calls.put("eliminarComentarioEnPost", FeedCalls::eliminarComentarioEnPost);
		calls.put("reportSNPost", FeedCalls::reportSNPost);
		calls.put("eliminarPost", FeedCalls::eliminarPost);
		calls.put("eliminarPostDeMiPerfil", FeedCalls::eliminarPostDeMiPerfil);
		calls.put("getPictureDetails", FeedCalls::getPictureDetails);
		calls.put("likePicture", FeedCalls::likePicture);
		calls.put("removeLikePicture", FeedCalls::removeLikePicture);
		calls.put("commentPicture", FeedCalls::commentPicture);
		calls.put("removePicture", FeedCalls::removePicture);
		// Social_Video checks that a video link answers 200 before posting it (through Constants.site)
		for (String page : new String[] { "/www.youtube.com/watch", "/youtube.com/watch", "/m.youtube.com/watch",
				"/youtu.be/", "/vimeo.com/", "/www.vimeo.com/" })
			calls.put(page, r -> "<html><body>video " + Xml.esc(r.path) + "</body></html>");
	}

	// ---- who sees what -------------------------------------------------------------------------

	/**
	 * The author and the wall owner always; others not across a block, and as the stricter of the
	 * post's access and the author's postsPrivacy allows (0 all, 30 friends, 40 nobody else).
	 */
	static boolean visible(Store s, Row me, Row p) {
		Row a = s.user(p.s("user"));
		if (a == null || a.is("deactivated"))
			return false;
		if (a.id().equals(me.id()) || p.s("to").equals(me.id()))
			return true;
		if (s.blocked(me.id(), a.id()) || !p.s("to").isEmpty() && s.blocked(me.id(), p.s("to")))
			return false;
		int access = Math.max(p.i("access"), a.i("postsPrivacy"));
		return access == 0 || access == 30 && s.friends(me.id(), a.id());
	}

	/** A picture: its owner; others as the owner's picsPrivacy and the post it was published in allow. */
	static boolean pictureVisible(Store s, Row me, Row pic) {
		Row o = s.user(pic.s("user"));
		if (o == null)
			return false;
		if (o.id().equals(me.id()))
			return true;
		if (o.is("deactivated") || s.blocked(me.id(), o.id()))
			return false;
		Row post = s.byId("posts", pic.s("post"));
		if (post != null && !visible(s, me, post))
			return false;
		return o.i("picsPrivacy") == 0 || o.i("picsPrivacy") == 30 && s.friends(me.id(), o.id());
	}

	static boolean sameCountry(Row me, Row a) {
		return !me.s("country").isEmpty() && me.s("country").equals(a.s("country"));
	}

	/** "#tag" in the text as a whole tag, ignoring case. */
	static boolean hasTag(String text, String tag) {
		if (!tag.startsWith("#") || tag.length() < 2)
			return false;
		String t = text.toLowerCase(Locale.ROOT), g = tag.toLowerCase(Locale.ROOT);
		for (int i = t.indexOf(g); i >= 0; i = t.indexOf(g, i + 1)) {
			int end = i + g.length();
			if (end == t.length() || !Character.isLetterOrDigit(t.charAt(end)) && t.charAt(end) != '_')
				return true;
		}
		return false;
	}

	// ---- the feed ------------------------------------------------------------------------------

	/** Newest first, the posts older than lastPostShownID (a post id), at most amountofposts. */
	static String feed(Req r, Filter f) {
		Row me = r.user();
		int cursor = r.num("lastPostShownID", Integer.MAX_VALUE), amount = r.num("amountofposts", 20), n = 0;
		List<Row> posts = new ArrayList<>(r.store.table("posts"));
		posts.sort(Comparator.comparingInt((Row p) -> p.i("id")).reversed());
		Xml x = new Xml().open("Posts");
		for (Row p : posts) {
			if (n >= amount)
				break;
			if (p.i("id") < cursor && visible(r.store, me, p) && f.take(r.store, me, p, r.store.user(p.s("user")))) {
				post(x, r, me, p);
				n++;
			}
		}
		return x.toString();
	}

	static String getPostDetails(Req r) {
		Row me = r.user();
		Row p = r.store.byId("posts", r.str("postID").trim());
		Xml x = new Xml().open("Posts");
		if (p != null && visible(r.store, me, p))
			post(x, r, me, p);
		return x.toString();
	}

	/** One <Post>: post-level elements first, then <Comments> and <Likes> (the parsers take the first match). */
	static void post(Xml x, Req r, Row me, Row p) {
		Store s = r.store;
		Row a = s.user(p.s("user"));
		Row to = p.s("to").isEmpty() || p.s("to").equals(p.s("user")) ? null : s.user(p.s("to"));
		String type = p.s("type");
		String postType = type.equals("picture") ? "uploadedpic" : type.equals("video") ? "videos" : "profile";
		String likeType = type.equals("picture") ? "photos" : type.equals("video") ? "videos" : "profile.status";
		x.open("Post").add("PostID", p.id()).add("codigoHTML", "NA")
				.add("articuloCodigo", p.s("article").isEmpty() ? "NA" : p.s("article"))
				.add("categoriaCodigo", p.s("category").isEmpty() ? "NA" : p.s("category"))
				.add("UserNameTo", to == null ? "NOTAPPLICABLE" : to.s("name"));
		if (to != null)
			x.add("UserIDTo", to.id());
		x.add("PostingUserID", a.id()).add("PostType", postType).add("CommentID", p.id()).add("Comment_Type", likeType)
				.add("UserLikesPost", s.find("likes", "post", p.id(), "user", me.id()) != null ? "1" : "0")
				.add("LikeID", p.id()).add("Like_Type", likeType).add("PostingUserName", a.s("name"))
				.add("PostingUserAvatar", avatar(r, a)).add("created", p.s("date"))
				.add("title", type.equals("picture") ? "" : p.s("text")).add("content", "");
		if (type.equals("video"))
			x.add("videopath", p.s("video")).add("videothumb", r.img("placeholder/video-" + p.id() + ".png"))
					.add("videodescription", "").add("videotitle", p.s("video"));
		Row pic = s.byId("pictures", p.s("photo"));
		if (type.equals("picture"))
			x.add("imagecaption", p.s("text")).add("image", r.img(pic != null ? Store.picture(pic, "path", "picture")
					: Store.picture(p, "picture", "picture"))).add("photoid", p.s("photo"));
		comments(x, r, me, s.where("comments", "post", p.id()));
		likes(x, r, me, s.where("likes", "post", p.id()));
		x.close();
	}

	static String avatar(Req r, Row u) {
		return r.img(Store.picture(u, "picture", "user"));
	}

	/** <Comments> oldest first, without those of users blocked either way. */
	static void comments(Xml x, Req r, Row me, List<Row> list) {
		x.open("Comments");
		for (Row c : list) {
			Row u = r.store.user(c.s("user"));
			if (u != null && !r.store.blocked(me.id(), u.id()))
				x.open("Comment").add("CommentID", c.id()).add("UserID", u.id()).add("UserName", u.s("name"))
						.add("Avatar", avatar(r, u)).add("CommentText", c.s("text")).add("Date", c.s("date")).close();
		}
		x.close();
	}

	static void likes(Xml x, Req r, Row me, List<Row> list) {
		x.open("Likes");
		for (Row l : list) {
			Row u = r.store.user(l.s("user"));
			if (u != null && !r.store.blocked(me.id(), u.id()))
				x.open("User").add("UserID", u.id()).add("UserName", u.s("name")).close();
		}
		x.close();
	}

	/** The one-post answer of likes and comments: the post as the requester now sees it. */
	static String onePost(Req r, Row me, Row p) {
		Xml x = new Xml().open("Posts");
		post(x, r, me, p);
		return x.toString();
	}

	/** A post the requester may see, or a Fail. */
	static Row post(Req r, Row me) {
		Row p = r.store.byId("posts", r.str("postID").trim());
		if (p == null || !visible(r.store, me, p))
			throw new Req.Fail("no such post");
		return p;
	}

	// ---- publishing ----------------------------------------------------------------------------

	/**
	 * A new post of the user on targetUserID's wall (own wall, or a friend's): "1" done, "0" refused
	 * (empty text or link, someone else's wall that is not a friend's).
	 */
	static Row newPost(Req r, Row me, String type, String text, String video) {
		String target = r.str("targetUserID").trim();
		if (target.isEmpty())
			target = me.id();
		boolean wall = target.equals(me.id()) || r.store.friends(me.id(), target) && !r.store.blocked(me.id(), target);
		if (!wall || type.equals("text") && text.trim().isEmpty() || type.equals("video") && video.isEmpty())
			return null;
		String access = r.str("access").trim();
		Row p = r.store.insert("posts", Row.of("user", me.id(), "to", target.equals(me.id()) ? "" : target, "type", type,
				"text", text.trim(), "video", video, "access", access.matches("0|30|40") ? access : "0", "date", Store.now()));
		notify(r.store, me, target, "postwall", p.id(), " wrote on your wall");
		return p;
	}

	static String publish(Req r, String root, String type, String text, String video) {
		return Xml.one(root, "Result", newPost(r, r.user(), type, text, video) == null ? "0" : "1");
	}

	/** The JPEG of a form field "picture" (base64 with line breaks): kept as an image and posted. */
	static String postImageSN(Req r) {
		Row me = r.user();
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(r.raw("picture"));
		} catch (IllegalArgumentException e) {
			jpeg = new byte[0];
		}
		if (jpeg.length < 3 || (jpeg[0] & 255) != 0xFF || (jpeg[1] & 255) != 0xD8)
			return Xml.one("PostedText", "Result", "0");
		Row p = newPost(r, me, "picture", r.str("captiontext"), "");
		if (p == null)
			return Xml.one("PostedText", "Result", "0");
		Row album = r.store.byId("albums", r.str("albumID").trim());
		if (album == null || !album.s("user").equals(me.id()))
			album = r.store.find("albums", "user", me.id(), "name", "Wall photos");
		if (album == null)
			album = r.store.insert("albums", Row.of("user", me.id(), "name", "Wall photos"));
		Row pic = r.store.insert("pictures", Row.of("user", me.id(), "album", album.id(), "post", p.id(),
				"caption", p.s("text"), "date", p.s("date")));
		pic.set("path", r.store.putImage("uploads/picture-" + pic.id() + ".jpg", jpeg));
		p.set("picture", pic.s("path")).set("photo", pic.id());
		return Xml.one("PostedText", "Result", "1");
	}

	/** texto: the new text (caption of a picture post, link of a video post); only the author edits. */
	static String edit(Req r, String root, String type) {
		Row me = r.user();
		Row p = r.store.byId("posts", r.str("postID").trim());
		String text = r.str("texto").trim();
		if (p == null || !p.s("user").equals(me.id()) || !p.s("type").equals(type) || !type.equals("picture") && text.isEmpty())
			return Xml.one(root, "Result", "0");
		p.set("text", text);
		if (type.equals("video"))
			p.set("video", text);
		Row pic = r.store.byId("pictures", p.s("photo"));
		if (pic != null)
			pic.set("caption", text);
		return Xml.one(root, "Result", "1");
	}

	// ---- likes, comments, reports, removal -----------------------------------------------------

	static String likePost(Req r, boolean like) {
		Row me = r.user();
		Row p = post(r, me);
		Row mine = r.store.find("likes", "post", p.id(), "user", me.id());
		if (like && mine == null) {
			r.store.insert("likes", Row.of("post", p.id(), "user", me.id()));
			notify(r.store, me, p.s("user"), "postlike", p.id(), " likes your post");
		} else if (!like && mine != null) {
			r.store.remove("likes", mine);
		}
		return onePost(r, me, p);
	}

	static String commentSNPost(Req r) {
		Row me = r.user();
		Row p = post(r, me);
		String text = r.str("commentText").trim();
		if (text.isEmpty())
			throw new Req.Fail("empty comment");
		r.store.insert("comments", Row.of("post", p.id(), "user", me.id(), "text", text, "date", Store.now(), "reported", "0"));
		notify(r.store, me, p.s("user"), "postcomment", p.id(), " commented on your post");
		return onePost(r, me, p);
	}

	/** One's own comment, or any comment on one's wall (own posts, or others' posts to it). */
	static String eliminarComentarioEnPost(Req r) {
		Row me = r.user();
		Row c = r.store.byId("comments", r.str("commentID").trim());
		Row p = c == null ? null : r.store.byId("posts", c.s("post"));
		boolean ok = p != null && p.id().equals(r.str("postID").trim()) && (c.s("user").equals(me.id())
				|| p.s("to").equals(me.id()) || p.s("to").isEmpty() && p.s("user").equals(me.id()));
		if (ok)
			r.store.remove("comments", c);
		return new Xml().open("eliminarComentarioEnPost").open("Result").add("RESULT", ok ? "1" : "0").toString();
	}

	static String reportSNPost(Req r) {
		Row me = r.me();
		if (me == null)
			me = r.store.user(r.str("reportingUserID").trim());
		Row p = r.store.byId("posts", r.str("postID").trim());
		boolean ok = me != null && p != null && visible(r.store, me, p);
		if (ok) {
			Row report = r.store.find("reports", "post", p.id(), "user", me.id());
			if (report == null)
				report = r.store.insert("reports", Row.of("post", p.id(), "user", me.id()));
			report.set("reason", r.str("reasontext").trim()).set("date", Store.now());
			p.set("reported", r.store.where("reports", "post", p.id()).size());
		}
		return new Xml().open("Reports").open("Reporting").add("Result", ok ? "1" : "0").toString();
	}

	/** An admin removes a post (text: the reason chosen) with its comments, likes, reports and picture. */
	static String eliminarPost(Req r) {
		Row me = r.user();
		Row p = r.store.byId("posts", r.str("postID").trim());
		if (p == null || !me.is("admin"))
			return Xml.one("eliminarPost", "Result", "0");
		removePost(r.store, p);
		Row pic = r.store.byId("pictures", p.s("photo"));
		if (pic != null)
			removePicture(r.store, pic);
		return Xml.one("eliminarPost", "Result", "1");
	}

	/** The author, or the owner of the wall it is on, removes a post from a profile; its picture stays in the album. */
	static String eliminarPostDeMiPerfil(Req r) {
		Row me = r.user();
		Row p = r.store.byId("posts", r.str("postID").trim());
		if (p == null || !p.s("user").equals(me.id()) && !p.s("to").equals(me.id()))
			return Xml.one("eliminarPostDeMiPerfil", "Result", "0");
		removePost(r.store, p);
		Row pic = r.store.byId("pictures", p.s("photo"));
		if (pic != null)
			pic.set("post", "");
		return Xml.one("eliminarPostDeMiPerfil", "Result", "1");
	}

	static void removePost(Store s, Row p) {
		s.table("comments").removeIf(c -> c.s("post").equals(p.id()));
		s.table("likes").removeIf(l -> l.s("post").equals(p.id()));
		s.table("reports").removeIf(l -> l.s("post").equals(p.id()));
		s.remove("posts", p);
	}

	static void removePicture(Store s, Row pic) {
		s.table("comments").removeIf(c -> c.s("picture").equals(pic.id()));
		s.table("likes").removeIf(l -> l.s("picture").equals(pic.id()));
		s.remove("pictures", pic);
	}

	/** Notification to the owner of what was liked, commented or written on, as his settings allow; never to oneself. */
	static void notify(Store s, Row from, String to, String type, String element, String text) {
		Row u = s.user(to);
		String setting = type.endsWith("like") ? "notifyLikes" : type.endsWith("comment") ? "notifyComments" : "notifyPosts";
		if (u == null || u.id().equals(from.id()) || !u.is(setting))
			return;
		s.insert("notifications", Row.of("user", u.id(), "from", from.id(), "type", type, "element", element,
				"text", from.s("name") + text, "date", Store.now(), "seen", "0"));
	}

	// ---- pictures --------------------------------------------------------------------------------

	static Row picture(Req r, Row me, String param) {
		Row pic = r.store.byId("pictures", r.str(param).trim());
		if (pic == null || !pictureVisible(r.store, me, pic))
			throw new Req.Fail("no such picture");
		return pic;
	}

	/** <PictureDetails>: no <Result> in it (likePicture's parsers tell the answers apart by that). */
	static String pictureDetails(Req r, Row me, Row pic) {
		Xml x = new Xml().open("PictureDetails").add("id", pic.id()).add("image", r.img(Store.picture(pic, "path", "picture")))
				.add("imagecaption", pic.s("caption"))
				.add("UserLikesPicture", r.store.find("likes", "picture", pic.id(), "user", me.id()) != null ? "1" : "0");
		comments(x, r, me, r.store.where("comments", "picture", pic.id()));
		likes(x, r, me, r.store.where("likes", "picture", pic.id()));
		return x.toString();
	}

	static String getPictureDetails(Req r) {
		Row me = r.user();
		Row pic = r.store.byId("pictures", r.str("pictureID").trim());
		if (pic == null || !pictureVisible(r.store, me, pic))
			return new Xml().open("Pictures").toString();
		return pictureDetails(r, me, pic);
	}

	static String likePicture(Req r) {
		Row me = r.user();
		Row pic = picture(r, me, "pictureID");
		if (r.store.find("likes", "picture", pic.id(), "user", me.id()) == null) {
			r.store.insert("likes", Row.of("picture", pic.id(), "user", me.id()));
			notify(r.store, me, pic.s("user"), "picturelike", pic.id(), " likes your picture");
		}
		return pictureDetails(r, me, pic);
	}

	static String removeLikePicture(Req r) {
		Row me = r.user();
		Row pic = picture(r, me, "pictureID");
		Row mine = r.store.find("likes", "picture", pic.id(), "user", me.id());
		if (mine != null)
			r.store.remove("likes", mine);
		return new Xml().open("Result").add("result", mine != null ? "1" : "0").toString();
	}

	static String commentPicture(Req r) {
		Row me = r.user();
		Row pic = picture(r, me, "pictureID");
		String text = r.str("commentText").trim();
		if (text.isEmpty())
			throw new Req.Fail("empty comment");
		r.store.insert("comments", Row.of("picture", pic.id(), "user", me.id(), "text", text, "date", Store.now(), "reported", "0"));
		notify(r.store, me, pic.s("user"), "picturecomment", pic.id(), " commented on your picture");
		Xml x = new Xml().open("addCommentPicture");
		comments(x, r, me, r.store.where("comments", "picture", pic.id()));
		return x.toString();
	}

	/** Only the owner removes a picture; the feed post it was published with goes too. */
	static String removePicture(Req r) {
		Row me = r.me();
		if (me == null)
			me = r.store.user(r.str("userIDRemoving").trim());
		Row pic = r.store.byId("pictures", r.str("picid").trim());
		boolean ok = me != null && pic != null && pic.s("user").equals(me.id());
		if (ok) {
			removePicture(r.store, pic);
			Row p = r.store.byId("posts", pic.s("post"));
			if (p != null)
				removePost(r.store, p);
		}
		return new Xml().open("Result").add("RESULT", ok ? "1" : "0").toString();
	}
}
