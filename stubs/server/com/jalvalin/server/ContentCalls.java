// Part of the server replacement (stubs/server): a small working stand-in for the app's web server, which is not reachable here.
package com.jalvalin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content and media area: news, articles and movies (lists by category, detail, the
 * portal's article page), ratings, comments, comment reports and read marks of every content item
 * (news 1000+, articles 2000+, movies 3000+, places 4000+, events 5000+); a user's videos (likes,
 * comments, details), pictures and albums, as the owner's privacy settings allow.
 *
 * Tables: news, articles, movies (id, cat, title, introtext (plain text), fulltext (HTML), image,
 * video, created); ratings (item, user, rate); item_comments (item, user, text, date, reported,
 * reportedBy, reason); reads (item, user, date); videos (id, user, title, path, thumb, description,
 * views, duration (seconds), date); likes and comments with a "video" column for videos; the feed's
 * pictures (id, user, album, path, post, date), albums (id, user, name, description) and its likes
 * and comments with a "picture" column.
 */
class ContentCalls {
	/** The tables whose rows are content items, by id range. */
	static final String[] ITEMS = { "news", "articles", "movies", "places", "events" };

	static void register(Map<String, Call> calls) {
		calls.put("rateArticle", ContentCalls::rateArticle);
		calls.put("commentArticle", ContentCalls::commentArticle);
		calls.put("reportComment", ContentCalls::reportComment);
		calls.put("marcarArticuloLeido", ContentCalls::marcarArticuloLeido);
		calls.put("getCategoryContentList", r -> categoryList(r, false));
		calls.put("getCategoryContentListVideosYTVimeo", r -> categoryList(r, true));
		calls.put("getArticleDetailHTML", ContentCalls::getArticleDetailHTML);
		calls.put("getUserVideos", ContentCalls::getUserVideos);
		calls.put("likeVideo", r -> likeVideo(r, true));
		calls.put("removeLikeVideo", r -> likeVideo(r, false));
		calls.put("commentVideo", ContentCalls::commentVideo);
		calls.put("getVideoDetails", ContentCalls::getVideoDetails);
		calls.put("getUserPictures", ContentCalls::getUserPictures);
		calls.put("getUserAlbums", ContentCalls::getUserAlbums);
		calls.put("getAlbumPictures", ContentCalls::getAlbumPictures);
		calls.put("/www.portal.example/frontend-bs/vista_articulo.php", ContentCalls::articlePage);
	}

	// ---- shared by every content item (places and events too) ----------------------------------

	/** The content item (news, article, movie, place or event) of this id, or null. */
	static Row item(Store s, String id) {
		for (String t : ITEMS) {
			Row r = s.byId(t, id.trim());
			if (r != null)
				return r;
		}
		return null;
	}

	/** The average of the item's ratings with two decimals ("3.67"), "" when nobody rated it. */
	static String rating(Store s, String item) {
		List<Row> rates = s.where("ratings", "item", item);
		if (rates.isEmpty())
			return "";
		double sum = 0;
		for (Row x : rates)
			sum += x.d("rate");
		return String.format(Locale.ROOT, "%.2f", sum / rates.size());
	}

	/** The item's comments the asking user may see (none of users blocked either way), oldest first. */
	static List<Row> comments(Req r, String item) {
		Row me = r.me();
		List<Row> out = new ArrayList<>();
		for (Row c : r.store.where("item_comments", "item", item)) {
			Row u = r.store.user(c.s("user"));
			if (u != null && (me == null || !r.store.blocked(me.id(), u.id())))
				out.add(c);
		}
		return out;
	}

	/** The shown name of a user: the name, else the username. */
	static String name(Row u) {
		return u.s("name").trim().isEmpty() ? u.s("username") : u.s("name");
	}

	/** Absolute URL of the user's picture (a placeholder when none). */
	static String avatar(Req r, Row u) {
		return r.img(Store.picture(u, "picture", "user"));
	}

	/**
	 * Whether the viewer may see the owner's things under a privacy column (picsPrivacy,
	 * videosPrivacy, ...): the owner always; nobody across a block; then 0 everybody, 30 friends,
	 * 40 (or anything else) nobody else.
	 */
	static boolean canBeSeenByUser(Store s, Row owner, Row viewer, String privacy) {
		if (owner == null || owner.is("deactivated"))
			return false;
		if (viewer != null && viewer.id().equals(owner.id()))
			return true;
		if (viewer != null && s.blocked(owner.id(), viewer.id()))
			return false;
		int p = owner.i(privacy);
		return p == 0 || p == 30 && viewer != null && s.friends(owner.id(), viewer.id());
	}

	/** itemID, rating 1-5: "1" saved, "-1" this user rated the item already, "0" no such item or rating. */
	static String rateArticle(Req r) {
		Row me = r.user();
		String item = r.str("itemID").trim();
		int rate = r.num("rating", 0);
		if (item(r.store, item) == null || rate < 1 || rate > 5)
			return Xml.one("RatedArticle", "Result", "0");
		if (r.store.find("ratings", "item", item, "user", me.id()) != null)
			return Xml.one("RatedArticle", "Result", "-1");
		r.store.insert("ratings", Row.of("item", item, "user", me.id(), "rate", rate, "ip", r.str("userIPAddress").trim(), "date", Store.now()));
		return Xml.one("RatedArticle", "Result", "1");
	}

	/** userID, itemID, comment: "1" saved; "0" no such item or an empty comment. */
	static String commentArticle(Req r) {
		Row me = r.user();
		String item = r.str("itemID").trim(), text = r.str("comment").trim();
		if (item(r.store, item) == null || text.isEmpty())
			return Xml.one("CommentedArticle", "Result", "0");
		r.store.insert("item_comments", Row.of("item", item, "user", me.id(), "text", text, "date", Store.now(), "reported", "0"));
		return Xml.one("CommentedArticle", "Result", "1");
	}

	/** commentID of the item articleID, reasontext: marks the comment reported ("1"); "0" when the item has no such comment. */
	static String reportComment(Req r) {
		Row me = r.me();
		if (me == null)
			me = r.store.user(r.str("reportingUserID").trim());
		Row c = r.store.byId("item_comments", r.str("commentID").trim());
		if (me == null || c == null || !c.s("item").equals(r.str("articleID").trim()))
			return Xml.one("Reporting", "Result", "0");
		c.set("reported", "1").set("reportedBy", me.id()).set("reason", r.str("reasontext").trim());
		return Xml.one("Reporting", "Result", "1");
	}

	/** idArt: the session's user has read the item (once). */
	static String marcarArticuloLeido(Req r) {
		Row me = r.user();
		String item = r.str("idArt").trim();
		if (item(r.store, item) == null)
			return Xml.one("marcarArticuloLeido", "Result", "0");
		if (r.store.find("reads", "item", item, "user", me.id()) == null)
			r.store.insert("reads", Row.of("item", item, "user", me.id(), "date", Store.now()));
		return Xml.one("marcarArticuloLeido", "Result", "1");
	}

	// ---- news, articles, movies -----------------------------------------------------------------

	/**
	 * catid (32 news, 34 articles, 40 / 38 movies), pagenum from 1, page_rows, order (1 oldest
	 * first, else newest first): <Articles> with one <Article> a row; none past the end. The video
	 * list keeps only items with a YouTube or Vimeo video.
	 */
	static String categoryList(Req r, boolean videosOnly) {
		String cat = r.str("catid").trim();
		List<Row> rows = new ArrayList<>();
		for (String t : new String[] { "news", "articles", "movies" })
			for (Row x : r.store.where(t, "cat", cat))
				if (!videosOnly || hasVideo(x))
					rows.add(x);
		Comparator<Row> byDate = Comparator.comparing((Row x) -> x.s("created")).thenComparing(x -> x.i("id"));
		rows.sort(r.num("order", 2) == 1 ? byDate : byDate.reversed());
		int size = Math.max(1, r.num("page_rows", 10)), page = Math.max(1, r.num("pagenum", 1));
		Xml x = new Xml().open("Articles");
		for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
			Row a = rows.get(i);
			x.open("Article").add("id", a.id()).add("created", a.s("created")).add("rating", rating(r.store, a.id()))
					.add("introtext", a.s("introtext")).add("title", a.s("title")).add("image", r.img(Store.picture(a, "image", "content")))
					.add("numberofcomments", comments(r, a.id()).size()).close();
		}
		return x.toString();
	}

	static boolean hasVideo(Row a) {
		return a.s("video").matches("(?i).*(youtube|youtu\\.be|vimeo).*") || a.s("fulltext").matches("(?s).*\\{(youtube|vimeo)\\}.*");
	}

	/** artid: exactly one <Article> (its HTML in introtext and fulltext) and its <Comment>s after it; an error when there is no such item. */
	static String getArticleDetailHTML(Req r) {
		Row a = article(r.store, r.str("artid"));
		if (a == null)
			throw new Req.Fail("no such article");
		Xml x = new Xml().open("Articles").open("Article").add("id", a.id()).add("created", a.s("created"))
				.add("rating", rating(r.store, a.id())).add("introtext", nonEmpty(a.s("introtext"))).add("fulltext", nonEmpty(a.s("fulltext")))
				.add("title", a.s("title")).add("image", r.img(Store.picture(a, "image", "content")))
				.add("video", a.s("video").trim().isEmpty() ? "NA" : a.s("video")).close().open("Comments");
		for (Row c : comments(r, a.id())) {
			Row u = r.store.user(c.s("user"));
			x.open("Comment").add("CommentID", c.id()).add("UserID", u.id()).add("UserName", name(u)).add("Date", c.s("date"))
					.add("CommentText", c.s("text")).add("Avatar", avatar(r, u)).close();
		}
		return x.toString();
	}

	/** A news item, article or movie by id, or null. */
	static Row article(Store s, String id) {
		Row a = item(s, id);
		return a != null && (s.table("news").contains(a) || s.table("articles").contains(a) || s.table("movies").contains(a)) ? a : null;
	}

	/** The app reads the first text node of these: an empty one would fail its parse. */
	static String nonEmpty(String html) {
		return html.trim().isEmpty() ? "<p></p>" : html;
	}

	/** The portal's page of an item (the link Movie_Detail shares): artid, lang. */
	static String articlePage(Req r) {
		Row a = article(r.store, r.raw("artid"));
		if (a == null) {
			r.status = 404;
			return "<html><body><p>Not found</p></body></html>";
		}
		return "<!DOCTYPE html><html lang=\"" + Xml.esc(r.lang()) + "\"><head><meta charset=\"utf-8\"><title>" + Xml.esc(a.s("title"))
				+ "</title></head><body><h1>" + Xml.esc(a.s("title")) + "</h1><p>" + Xml.esc(a.s("introtext")) + "</p>"
				+ a.s("fulltext").replaceAll("\\{youtube\\}([\\w-]*)\\{/youtube\\}", "<iframe src=\"https://www.youtube.com/embed/$1\"></iframe>")
						.replaceAll("\\{vimeo\\}([\\w-]*)\\{/vimeo\\}", "<iframe src=\"https://player.vimeo.com/video/$1\"></iframe>")
				+ "</body></html>";
	}

	// ---- videos ---------------------------------------------------------------------------------

	/** The asking user: the session's, else requestingUserID. */
	static Row viewer(Req r) {
		return r.token().isEmpty() ? r.store.user(r.str("requestingUserID").trim()) : r.me();
	}

	/** userIDofVideosOwner, amountofvids, page from 0: the owner's videos, newest first, when videosPrivacy lets the asking user see them. */
	static String getUserVideos(Req r) {
		Row owner = r.store.user(r.str("userIDofVideosOwner").trim());
		Xml x = new Xml().open("Videos");
		if (!canBeSeenByUser(r.store, owner, viewer(r), "videosPrivacy"))
			return x.toString();
		List<Row> rows = newestFirst(r.store.where("videos", "user", owner.id()));
		int size = Math.max(1, r.num("amountofvids", 20)), page = Math.max(0, r.num("page", 0));
		for (int i = page * size; i < rows.size() && i < (page + 1) * size; i++) {
			Row v = rows.get(i);
			x.open("Video").add("VideoID", v.id()).add("CanBeSeenByUser", "1").add("Thumb", r.img(Store.picture(v, "thumb", "video")))
					.add("Title", v.s("title")).add("Path", v.s("path")).add("Description", v.s("description"))
					.add("NumberOfViews", v.s("views")).add("Duration", v.s("duration")).close();
		}
		return x.toString();
	}

	static List<Row> newestFirst(List<Row> rows) {
		rows.sort(Comparator.comparing((Row x) -> x.s("date")).thenComparing(x -> x.i("id")).reversed());
		return rows;
	}

	/** The video of videoID the user may see, else a Fail. */
	static Row video(Req r, Row me) {
		Row v = r.store.byId("videos", r.str("videoID").trim());
		if (v == null || !canBeSeenByUser(r.store, r.store.user(v.s("user")), me, "videosPrivacy"))
			throw new Req.Fail("no such video");
		return v;
	}

	/** userID, videoID: likes (or no longer likes) the video; answers the <Video> with its comments and likes. */
	static String likeVideo(Req r, boolean like) {
		Row me = r.user();
		Row v = video(r, me);
		Row mine = r.store.find("likes", "video", v.id(), "user", me.id());
		if (like && mine == null) {
			r.store.insert("likes", Row.of("video", v.id(), "user", me.id(), "date", Store.now()));
			notify(r, v, me, "notifyLikes", "videolike", name(me) + " likes your video");
		} else if (!like && mine != null) {
			r.store.remove("likes", mine);
		}
		return videoXml(r, v, me, new Xml()).toString();
	}

	/** userID, videoID, commentText: answers <addCommentVideo> with all the video's comments. */
	static String commentVideo(Req r) {
		Row me = r.user();
		Row v = video(r, me);
		String text = r.str("commentText").trim();
		if (text.isEmpty())
			throw new Req.Fail("empty comment");
		r.store.insert("comments", Row.of("video", v.id(), "user", me.id(), "text", text, "date", Store.now(), "reported", "0"));
		notify(r, v, me, "notifyComments", "videocomment", name(me) + " commented on your video");
		Xml x = new Xml().open("addCommentVideo");
		videoComments(r, v, me, x);
		return x.toString();
	}

	/** userID, videoID: the <Video> (Noti_video's data). */
	static String getVideoDetails(Req r) {
		Row me = r.user();
		return videoXml(r, video(r, me), me, new Xml()).toString();
	}

	static Xml videoXml(Req r, Row v, Row me, Xml x) {
		x.open("Video").add("VideoID", v.id()).add("Title", v.s("title")).add("Path", v.s("path"))
				.add("Thumb", r.img(Store.picture(v, "thumb", "video")))
				.add("UserLikesVideo", r.store.find("likes", "video", v.id(), "user", me.id()) != null ? "1" : "0");
		videoComments(r, v, me, x);
		x.open("Likes");
		for (Row l : r.store.where("likes", "video", v.id())) {
			Row u = r.store.user(l.s("user"));
			if (u != null && !r.store.blocked(me.id(), u.id()))
				x.open("User").add("UserID", u.id()).add("UserName", name(u)).close();
		}
		return x.close().close();
	}

	static void videoComments(Req r, Row v, Row me, Xml x) {
		x.open("Comments");
		for (Row c : r.store.where("comments", "video", v.id()))
			comment(r, c, me, x);
		x.close();
	}

	/** A <Comment> of a video or picture (comments table), unless its author and the viewer block each other. */
	static void comment(Req r, Row c, Row me, Xml x) {
		Row u = r.store.user(c.s("user"));
		if (u != null && (me == null || !r.store.blocked(me.id(), u.id())))
			x.open("Comment").add("UserID", u.id()).add("UserName", name(u)).add("Avatar", avatar(r, u))
					.add("CommentText", c.s("text")).add("Date", c.s("date")).close();
	}

	/** A notification to the owner of v, when it is not me and the owner's setting allows it. */
	static void notify(Req r, Row v, Row me, String setting, String type, String text) {
		Row owner = r.store.user(v.s("user"));
		if (owner != null && !owner.id().equals(me.id()) && owner.is(setting))
			r.store.insert("notifications", Row.of("user", owner.id(), "from", me.id(), "type", type, "element", v.id(),
					"text", text, "date", Store.now(), "seen", "0"));
	}

	// ---- pictures and albums ----------------------------------------------------------------------

	/** userID (the owner), amountofpics, page from 0: the owner's pictures (those posted in the feed too), newest first, as picsPrivacy allows. */
	static String getUserPictures(Req r) {
		Row owner = r.store.user(r.str("userID").trim()), me = viewer(r);
		Xml x = new Xml().open("Pictures");
		if (!canBeSeenByUser(r.store, owner, me, "picsPrivacy"))
			return x.toString();
		List<Row> rows = page(r, newestFirst(seen(r.store, me, r.store.where("pictures", "user", owner.id()))));
		for (Row p : rows) {
			x.open("Picture").add("id", p.id()).add("thumbnail", r.img(Store.picture(p, "path", "picture")))
					.add("image", r.img(Store.picture(p, "path", "picture")))
					.add("useralreadylikespic", me != null && r.store.find("likes", "picture", p.id(), "user", me.id()) != null ? "1" : "0")
					.add("UserID", owner.id()).open("Comments");
			for (Row c : r.store.where("comments", "picture", p.id()))
				comment(r, c, me, x);
			x.close().open("Likes");
			for (Row l : r.store.where("likes", "picture", p.id())) {
				Row u = r.store.user(l.s("user"));
				if (u != null && (me == null || !r.store.blocked(me.id(), u.id())))
					x.open("User").add("UserID", u.id()).add("UserName", name(u)).close();
			}
			x.close().close();
		}
		return x.toString();
	}

	/** Pictures published in a post stay as hidden as the post is from the asking user. */
	static List<Row> seen(Store s, Row me, List<Row> pictures) {
		if (me != null)
			pictures.removeIf(p -> !FeedCalls.pictureVisible(s, me, p));
		return pictures;
	}

	/** The page of rows that amountofpics and page (from 0) ask for. */
	static List<Row> page(Req r, List<Row> rows) {
		int size = Math.max(1, r.num("amountofpics", 20)), page = Math.max(0, r.num("page", 0));
		return rows.subList(Math.min(rows.size(), page * size), Math.min(rows.size(), (page + 1) * size));
	}

	/** userIDofAlbumOwner: the owner's albums; canBeSeenByUser says whether picsPrivacy lets the asking user open them. None across a block. */
	static String getUserAlbums(Req r) {
		Row owner = r.store.user(r.str("userIDofAlbumOwner").trim()), me = viewer(r);
		Xml x = new Xml().open("Albums");
		if (owner == null || me != null && r.store.blocked(owner.id(), me.id()))
			return x.toString();
		boolean visible = canBeSeenByUser(r.store, owner, me, "picsPrivacy");
		for (Row a : r.store.where("albums", "user", owner.id())) {
			List<Row> pics = newestFirst(r.store.where("pictures", "album", a.id()));
			String thumb = visible && !pics.isEmpty() ? Store.picture(pics.get(0), "path", "picture") : "placeholder/album-" + a.id() + ".png";
			x.open("Album").add("AlbumID", a.id()).add("canBeSeenByUser", visible ? "1" : "0").add("AlbumThumb", r.img(thumb))
					.add("AlbumName", a.s("name")).add("AlbumDescription", a.s("description")).close();
		}
		return x.toString();
	}

	/** userID (the asking user), albumID, amountofpics, page from 0: the album's pictures, newest first, as the owner's picsPrivacy allows. */
	static String getAlbumPictures(Req r) {
		Row me = r.user();
		Row album = r.store.byId("albums", r.str("albumID").trim());
		Xml x = new Xml().open("Pictures");
		if (album == null || !canBeSeenByUser(r.store, r.store.user(album.s("user")), me, "picsPrivacy"))
			return x.toString();
		for (Row p : page(r, newestFirst(seen(r.store, me, r.store.where("pictures", "album", album.id())))))
			x.open("Picture").add("id", p.id()).add("thumbnail", r.img(Store.picture(p, "path", "picture")))
					.add("image", r.img(Store.picture(p, "path", "picture"))).close();
		return x.toString();
	}
}
