/*
 * Exercises the social feed end to end: each test logs a data-file user in through feed or
 * loginAs, works the feed, profile, publish, comment, notification and picture screens through the
 * phone helper, and checks both the rows the activity holds and the server's tables. shown reads
 * PostIDs straight from Social_Net's aList, and row and tapInRow turn a post id into a list
 * position by adding the list's header count, so they need Social_Net on top. The first group of
 * tests covers what a user does; the second checks the rules on visibility, removal and input.
 * Native graphics mode lets Bitmap work, such as the JPEG that jpeg writes, run on real pixels.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvalin.server.Row;
import com.jalvalin.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The feed, its posts, likes, comments, reports, pictures and videos; then their rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends AppTest {

	/** The feed as Home opens it, for a user of the data file. */
	Social_Net feed(String user) {
		Social_Net.pos_tag = -1; // no pending row update left by an earlier test
		// The like and comment marker is static too and is cleared in the same way.
		Social_Net.likeCommentUpdate = -1;
		loginAs(user);
		// phone.open returns the opened activity, cast so callers can reach its fields.
		return (Social_Net) phone.open(new Intent(app, Social_Net.class));
	}

	/** PostIDs of the feed's rows, top to bottom. */
	List<String> shown() {
		List<String> ids = new ArrayList<>();
		// Read from the activity's backing list rather than from views, so posts scrolled out of
		// sight still count.
		for (HashMap<String, String> row : ((Social_Net) phone.top()).aList)
			ids.add(row.get("PostID"));
		return ids;
	}

	/** The feed's row (as the list shows it) of this post. */
	View row(String postId) {
		ListView l = ((PullToRefreshListView) phone.view("lView")).getRefreshableView();
		// The header count shifts the index to a ListView position; getView with a null
		// convertView builds a fresh row from the data as it is now, detached from the list. A
		// post not shown gives indexOf -1, which lands on a header position.
		return l.getAdapter().getView(shown().indexOf(postId) + l.getHeaderViewsCount(), null, l);
	}

	/** Taps a view of the feed's row showing this post. */
	void tapInRow(String postId, String view) {
		// Same offset as in row: the pull-to-refresh header sits above the first post.
		int header = ((PullToRefreshListView) phone.view("lView")).getRefreshableView().getHeaderViewsCount();
		phone.row("lView", shown().indexOf(postId) + header, view);
	}

	String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	/** From the feed to one's profile, and the edit of this post from its menu there. */
	void editOnMyProfile(String postId) {
		// profile_pic on the feed opens My_Profile for the logged-in user.
		phone.tap("profile_pic");
		List<HashMap<String, String>> wall = ((My_Profile) phone.top()).aList;
		// If the post is not on the wall nothing is tapped, and the edit tap below then acts on
		// whatever is open.
		for (int i = 0; i < wall.size(); i++)
			if (postId.equals(wall.get(i).get("PostID")))
				phone.row("lView", i + ((PullToRefreshListView) phone.view("lView")).getRefreshableView().getHeaderViewsCount(), "reportLay");
		// Edit is one of the choices in the menu that reportLay opened.
		phone.tap(app.getString(R.string.edit));
	}

	Row newest() {
		// Rows keep insertion order, so the last one is the newest post.
		List<Row> posts = store().table("posts");
		return posts.get(posts.size() - 1);
	}

	/** A photo in the phone's storage, as its camera or gallery app keeps it. */
	File jpeg() throws Exception {
		// A 48 by 32 bitmap in one solid colour, saved as JPEG at quality 90 in the cache dir; its
		// path is what the camera pick hands back.
		File f = new File(app.getCacheDir(), "beach.jpg");
		Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(230, 140, 40));
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	// ---- the jobs ----------------------------------------------------------------------------

	@Test
	public void feedShowsWhatEachFilterChooses() {
		// rLay1 opens the filter choices and each other rLay picks one; expected lists are post
		// ids, newest first. rLay8 asks for a hashtag, and "coffee" leaves posts 5 and 1, with the
		// tag shown in whatToSee.
		feed("ana");
		assertEquals(Arrays.asList("8", "6", "5", "4", "3", "2", "1"), shown());
		assertTrue(phone.screen().contains("Happy birthday, Ana!"));
		// The men filter is labelled with see_men in whatToSee.
		phone.tap("rLay1").tap("rLay4");
		assertEquals(Arrays.asList("8", "4", "3", "1"), shown());
		assertEquals(app.getString(R.string.see_men), text("whatToSee"));
		phone.tap("rLay1").tap("rLay6");
		assertEquals(Arrays.asList("6", "5", "2"), shown());
		phone.tap("rLay1").tap("rLay3");
		assertEquals(Arrays.asList("8", "6", "5", "4", "2", "1"), shown());
		phone.tap("rLay1").tap("rLay7");
		assertEquals(Arrays.asList("5"), shown());
		phone.tap("rLay1").tap("rLay5");
		assertEquals(Arrays.asList("8", "4", "3", "1"), shown());
		phone.tap("rLay1").tap("rLay8").type("field", "coffee").tap("Ok");
		assertEquals(Arrays.asList("5", "1"), shown());
		assertEquals("#coffee", text("whatToSee"));
		assertEquals("sMenCountry", prefs().getString("sParameter", ""));
	}

	@Test
	public void feedPagesByTwentyAndRefreshes() {
		// The 25 new posts by user 2 get ids 9 to 33 after the 8 in the data file, so 33 is the
		// newest.
		for (int i = 0; i < 25; i++)
			store().insert("posts", Row.of("user", "2", "text", "Post number " + i, "date", "2024-04-01 10:00:00"));
		feed("ana");
		// The first page holds 20 posts, newest first.
		assertEquals(20, shown().size());
		assertEquals("33", shown().get(0));
		phone.scroll("lView");
		// 32 = the 25 new posts + the 7 data-file posts this user may see; post 7 stays hidden,
		// and post 1 is last.
		assertEquals(32, shown().size());
		assertEquals("1", shown().get(31));
		phone.scroll("lView");
		// Nothing more to fetch, so a further scroll leaves the list unchanged.
		assertEquals(32, shown().size());
		store().insert("posts", Row.of("user", "3", "text", "Fresh news", "date", "2024-04-02 10:00:00"));
		// Post 34 is added; the pull reloads just the first page: 20 rows with 34 on top.
		phone.pull("lView");
		assertEquals(20, shown().size());
		assertEquals("34", shown().get(0));
	}

	@Test
	public void likeAndUnlikeAPost() {
		// likeCountLay toggles the like in the store, and row rebuilds the row view so its labels
		// are read after each change.
		feed("ana");
		tapInRow("1", "likeCountLay");
		assertNotNull(store().find("likes", "post", "1", "user", "1"));
		// The label reaches 3 likes with this one, so post 1 had two before.
		assertTrue(((TextView) row("1").findViewById(R.id.likeText)).getText().toString().startsWith("3 likes"));
		assertEquals("Unlike", ((TextView) row("1").findViewById(R.id.tvlikeCount)).getText().toString());
		tapInRow("1", "likeCountLay");
		assertNull(store().find("likes", "post", "1", "user", "1"));
		assertEquals("Like", ((TextView) row("1").findViewById(R.id.tvlikeCount)).getText().toString());
		// the row keeps its author after the like: his name still opens his profile
		tapInRow("1", "userName");
		assertEquals(My_Profile.class, phone.top().getClass());
		assertEquals("2", phone.top().getIntent().getStringExtra("U_ID"));
	}

	@Test
	public void reportAPostAndAnAdminRemovesOne() {
		// User 2 reports post 3 and the report keeps reporter id 2; then, with isAdmin in the
		// prefs, user 1's menu offers removal reasons, and explicit_content deletes post 4 from
		// the list and the store.
		feed("bruno");
		tapInRow("3", "reportLay");
		phone.type("field", "Not nice").tap("Report");
		assertTrue(phone.screen().contains(app.getString(R.string.report_post_success)));
		Row report = store().find("reports", "post", "3");
		assertEquals("2", report.s("user"));
		assertEquals("Not nice", report.s("reason"));
		phone.tap(app.getString(R.string.okay));

		// isAdmin is set before feed opens and loginAs does not touch it, so the new feed's menu
		// offers admin choices.
		prefs().edit().putBoolean("isAdmin", true).commit();
		feed("ana");
		tapInRow("4", "reportLay");
		phone.tap(app.getString(R.string.explicit_content));
		assertTrue(phone.screen().contains(app.getString(R.string.remove_post_success)));
		assertFalse(shown().contains("4"));
		assertNull(store().byId("posts", "4"));
	}

	@Test
	public void publishAndEditATextPost() {
		feed("ana");
		// Public opens the access choice and Friends is picked; the store keeps Friends as access
		// "30".
		phone.tap("Text").type("socialText", "Lunch at noon #food").tap("Public").tap("Friends").tap("Publish");
		assertEquals(Social_Net.class, phone.top().getClass());
		Row p = newest();
		assertEquals("1", p.s("user"));
		assertEquals("Lunch at noon #food", p.s("text"));
		assertEquals("30", p.s("access"));
		// The new post tops the feed right after publishing.
		assertEquals(p.id(), shown().get(0));

		// The edit goes through the profile wall's post menu, which opens Social_Publish with the
		// text filled in.
		editOnMyProfile(p.id());
		assertEquals(Social_Publish.class, phone.top().getClass());
		assertEquals("Lunch at noon #food", text("socialText"));
		phone.type("socialText", "Lunch at one #food").tap("Publish");
		assertEquals("Lunch at one #food", store().byId("posts", p.id()).s("text"));
		// After the edit the app returns to My_Profile, not to the feed.
		assertEquals(My_Profile.class, phone.top().getClass());
		assertTrue(phone.screen().contains("Lunch at one #food"));
	}

	@Test
	public void publishAPhotoFromTheCameraAndEditItsCaption() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // the camera writes through the app's provider
		File photo = jpeg();
		feed("ana");
		// pick hands the photo's path back as the camera's result.
		phone.tap("Photo").tap("Camera").pick(photo.getPath());
		phone.type("socialText", "Sunset #beach").tap("Public").tap("Private").tap("Publish");
		assertEquals(Social_Net.class, phone.top().getClass());
		Row p = newest();
		assertEquals("picture", p.s("type"));
		// Private is kept as access "40".
		assertEquals("40", p.s("access"));
		assertEquals("Sunset #beach", p.s("text"));
		Row pic = store().byId("pictures", p.s("photo"));
		assertEquals("1", pic.s("user"));
		// The bytes the server received start with 0xFF 0xD8, the JPEG start-of-image marker, so a
		// JPEG was uploaded.
		byte[] image = store().image(pic.s("path"));
		assertEquals(0xFF, image[0] & 255);
		assertEquals(0xD8, image[1] & 255);
		assertEquals(p.id(), shown().get(0));
		// A picture post's feed row has PostType "uploadedpic", not the stored type "picture".
		assertEquals("uploadedpic", ((Social_Net) phone.top()).aList.get(0).get("PostType"));

		editOnMyProfile(p.id());
		assertEquals(Social_Photo.class, phone.top().getClass());
		assertEquals("Sunset #beach", text("socialText"));
		phone.type("socialText", "Sunset at the beach").tap("Publish");
		assertEquals("Sunset at the beach", store().byId("posts", p.id()).s("text"));
	}

	@Test
	public void publishAndEditAVideoLink() {
		feed("ana");
		phone.tap("Video").type("socialText", "youtu.be/abc123").tap("Public").tap("Friends").tap("Publish");
		assertEquals(Social_Net.class, phone.top().getClass());
		Row p = newest();
		assertEquals("video", p.s("type"));
		assertEquals("http://youtu.be/abc123", p.s("video"));
		assertEquals("30", p.s("access"));
		// A video post's feed row has PostType "videos".
		assertEquals("videos", ((Social_Net) phone.top()).aList.get(0).get("PostType"));

		// My_Profile's post menu offers no edit for videos; its edit opens Social_Video so
		HashMap<String, String> post = new HashMap<>();
		// The map holds just PostID and title, the two keys of a feed row this edit is given.
		post.put("PostID", p.id());
		post.put("title", p.s("text"));
		phone.open(new Intent(app, Social_Video.class).putExtra("heading", "Ana Souza").putExtra("U_ID", "1").putExtra("post", post));
		// The edited link already has a scheme and is stored as typed.
		phone.type("socialText", "https://vimeo.com/42").tap("Publish");
		assertEquals("https://vimeo.com/42", store().byId("posts", p.id()).s("video"));
	}

	@Test
	public void commentsOfAPostAreReadAddedRemovedAndReported() {
		// Post 1's comments open with the earlier ones only; seeMore reveals the rest, and a new
		// comment is stored for user 1 and shown at once.
		feed("ana");
		tapInRow("1", "commentLay");
		assertEquals(Social_Comment.class, phone.top().getClass());
		String screen = phone.screen();
		assertTrue(screen.contains("Good morning") && !screen.contains("Thanks, friends"));
		phone.tap("seeMore");
		assertTrue(phone.screen().contains("Thanks, friends"));
		phone.type("edComment", "Lovely morning").tap("Send");
		Row c = store().find("comments", "post", "1", "text", "Lovely morning");
		assertEquals("1", c.s("user"));
		assertTrue(phone.screen().contains("Lovely morning"));
		// her own first comment ("Same here!") is the first one she may remove
		phone.tap("removeCommentBtn").tap("Remove");
		assertNull(store().byId("comments", "2"));
		assertFalse(phone.screen().contains("Same here!"));
		// reportLay on this screen reports the post, so the report row is keyed by post 1.
		phone.tap("reportLay").type("field", "Spam").tap("Report");
		assertTrue(phone.screen().contains(app.getString(R.string.report_post_success)));
		assertEquals("Spam", store().find("reports", "post", "1").s("reason"));
		// Two backs return to the feed; one comment was added and one removed, so post 1's label
		// shows 4 comments, as before.
		phone.back().back();
		assertEquals(Social_Net.class, phone.top().getClass());
		assertTrue(((TextView) row("1").findViewById(R.id.likeText)).getText().toString().contains("4 comments"));
	}

	@Test
	public void postOfANotificationIsLikedAndCommented() {
		// An unseen postcomment notification for user 1 about post 5, dated now; its row opens
		// Social_Comment_Noti on that post, where the post is liked and commented.
		store().insert("notifications", Row.of("user", "1", "from", "2", "type", "postcomment", "element", "5",
				"text", "Bruno Lima commented on your post", "date", Store.now(), "seen", "0"));
		loginAs("ana");
		phone.open(new Intent(app, Notifications.class));
		phone.row("lView", 1);
		assertEquals(Social_Comment_Noti.class, phone.top().getClass());
		assertTrue(phone.screen().contains("Hello everyone! Who wants a #coffee?"));
		assertTrue(phone.screen().contains("Me!"));
		phone.tap("tvlikeCount");
		assertNotNull(store().find("likes", "post", "5", "user", "1"));
		assertEquals("Unlike", text("tvlikeCount"));
		phone.type("edComment", "Thanks Bruno").tap("Send");
		assertNotNull(store().find("comments", "post", "5", "text", "Thanks Bruno"));
		assertTrue(phone.screen().contains("Thanks Bruno"));
	}

	@Test
	public void fullScreenPictureIsSwipedLikedCommentedAndDeleted() {
		// User 2 opens their own photos; the swipe moves the viewer to picture 104, which is
		// liked, unliked and commented, and grid cell 2 opens picture 106 for deletion.
		loginAs("bruno");
		phone.open(new Intent(app, Photos.class).putExtra("U_ID", "2"));
		phone.row("gridView1", 0);
		assertEquals(Social_Big_Image.class, phone.top().getClass());
		phone.swipe("view_pager");
		phone.tap("likesTxt");
		assertNotNull(store().find("likes", "picture", "104", "user", "2"));
		assertEquals("Unlike", text("likesTxt"));
		phone.tap("likesTxt");
		assertNull(store().find("likes", "picture", "104", "user", "2"));
		assertEquals("Like", text("likesTxt"));
		phone.tap("commentTxt");
		assertEquals(Social_Comment.class, phone.top().getClass());
		phone.type("edComment", "Taken at dawn").tap("Send");
		assertNotNull(store().find("comments", "picture", "104", "text", "Taken at dawn"));
		assertTrue(phone.screen().contains("Taken at dawn"));
		phone.back();
		phone.row("gridView1", 2);
		// deletePic asks for confirmation; Yes deletes the picture and returns to Photos.
		phone.tap("deletePic").tap("Yes");
		assertEquals(Photos.class, phone.top().getClass());
		assertNull(store().byId("pictures", "106"));
	}

	@Test
	public void likeListShowsWhoLikedAPost() {
		// likeText on post 5 shows a total of 2; tapping it opens LikeList with both likers, and
		// row 1 opens user 3's profile.
		feed("ana");
		tapInRow("5", "likeText");
		assertEquals("2 " + app.getString(R.string.like_people), text("tvLikesTotal"));
		phone.tap("tvLikesTotal");
		assertEquals(LikeList.class, phone.top().getClass());
		String screen = phone.screen();
		assertTrue(screen.contains("Bruno Lima") && screen.contains("Carla Ruiz"));
		phone.row("lView", 1);
		assertEquals(My_Profile.class, phone.top().getClass());
		assertEquals("3", phone.top().getIntent().getStringExtra("U_ID"));
	}

	@Test
	public void videoOfAPostOpensItsLink() {
		feed("ana");
		// The picture of video post 6 opens Movies_View; tapping the video sends an ACTION_VIEW
		// intent on its watch URL.
		tapInRow("6", "ivImg");
		assertEquals(Movies_View.class, phone.top().getClass());
		phone.tap("videoView");
		Intent view = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.youtube.com/watch?v=madrid6", view.getDataString());
	}

	// ---- the rules ---------------------------------------------------------------------------

	@Test
	public void accessPrivacyAndBlocksDecideWhoSeesAPost() {
		feed("fabio"); // no friends; blocked by carla
		assertEquals(Arrays.asList("8", "5", "4", "3", "1"), shown());
		feed("bruno"); // his private post too
		assertEquals(Arrays.asList("8", "7", "6", "5", "4", "3", "2", "1"), shown());
		// With this user's posts set to "40", the Private code, user 1 loses posts 6 and 2, the
		// same ones the blocked user could not see.
		store().userByName("carla").set("postsPrivacy", "40");
		feed("ana");
		assertEquals(Arrays.asList("8", "5", "4", "3", "1"), shown());
	}

	@Test
	public void aHashtagTappedInAPostFiltersTheFeed() {
		feed("ana");
		// The first clickable span of post 3's text is clicked directly, as a tap on its hashtag
		// would.
		TextView text = (TextView) row("3").findViewById(R.id.postText);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		phone.settle(500);
		// Only post 3 carries #beach, and the filter label shows the tag.
		assertEquals(Arrays.asList("3"), shown());
		assertEquals("#beach", text("whatToSee"));
	}

	@Test
	public void onlyAnAdminRemovesAPost() {
		prefs().edit().putBoolean("isAdmin", true).commit(); // a phone that believes bruno is an admin
		// Removal is decided by the server, not the phone: the choice fails with req_failed and
		// post 3 stays.
		feed("bruno");
		tapInRow("3", "reportLay");
		phone.tap(app.getString(R.string.discrimination_content));
		assertTrue(phone.screen().contains(app.getString(R.string.req_failed)));
		assertNotNull(store().byId("posts", "3"));
	}

	@Test
	public void commentsAreRemovableByTheirWriterAndTheWallOwnerOnly() {
		// A comment by user 3 on post 8, which is on user 1's wall.
		store().insert("comments", Row.of("post", "8", "user", "3", "text", "Happy birthday!", "date", Store.now()));
		feed("fabio"); // his own comment only
		tapInRow("1", "commentLay");
		// One visible remove button in post 1's comments: the viewer's own comment.
		assertEquals(1, removeButtons());
		feed("ana"); // post 8 is on her wall
		tapInRow("8", "commentLay");
		// As the wall owner, user 1 may remove the comment user 3 left.
		assertEquals(1, removeButtons());
		phone.tap("removeCommentBtn").tap("Remove");
		// No comment of post 8 remains once the only one is removed.
		assertNull(store().find("comments", "post", "8"));
		feed("bruno"); // his own post
		tapInRow("1", "commentLay");
		phone.tap("seeMore");
		// As post 1's author, user 2 may remove every comment: 4 buttons after seeMore.
		assertEquals(4, removeButtons());
	}

	/**
	 * Counts rows of mainLay whose removeCommentBtn is visible; a row without that button makes
	 * findViewById return null and this throws.
	 */
	int removeButtons() {
		int n = 0;
		android.view.ViewGroup comments = (android.view.ViewGroup) phone.view("mainLay");
		for (int i = 0; i < comments.getChildCount(); i++)
			if (comments.getChildAt(i).findViewById(R.id.removeCommentBtn).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	@Test
	public void emptyOrWrongInputPublishesNothing() {
		// Table sizes before, to show at the end that no attempt added a row.
		int posts = store().table("posts").size(), comments = store().table("comments").size();
		feed("ana");
		// Publishing empty text keeps Social_Publish open.
		phone.tap("Text").tap("Publish");
		assertEquals(Social_Publish.class, phone.top().getClass());
		// An empty video link raises video_url_alert, and a link the app does not accept raises
		// urlValidationAlert.
		phone.back().tap("Video").tap("Publish");
		assertTrue(phone.screen().contains(app.getString(R.string.video_url_alert)));
		phone.back().type("socialText", "www.example.com/video/1").tap("Publish");
		assertTrue(phone.screen().contains(app.getString(R.string.urlValidationAlert)));
		phone.back().back();
		tapInRow("5", "commentLay");
		// A comment of spaces only is not sent.
		phone.type("edComment", "   ").tap("Send");
		assertEquals(posts, store().table("posts").size());
		assertEquals(comments, store().table("comments").size());
	}
}
