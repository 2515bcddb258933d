/*
 * Drives the app's content screens (news, articles, movies, a user's videos, photos and albums)
 * through the phone helper against the test server, then checks both what the screens show and
 * what the server's store holds afterwards. Each test logs a data-file user in with loginAs, opens
 * an activity by Intent, acts through taps, typing, scrolls and pulls, and reads results back
 * through the small helpers text, html, count, rows and background. AppTest resets the store
 * before each test, so rows a test adds with comment or store().insert stay in that test. The
 * static Photos.bigImageOpen is cleared before each test for the same reason.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvalin.server.Row;

import org.junit.Before;
import org.junit.Test;

/** News, articles, movies, a user's videos, photos and albums; then the rules they rest on. */
public class ContentTest extends AppTest {
	/** A full-screen picture's like or comment, in an earlier test, leaves Photos and Photos_Album a reload to do. */
	@Before
	public void noPictureChanged() {
		// A static field outlives its activity and the test that set it, so it is zeroed before
		// any screen under test opens.
		Photos.bigImageOpen = 0;
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	/** What the detail's WebView was given to show. */
	String html(String id) {
		// Robolectric records the last loadDataWithBaseURL call; only its data, the HTML, is
		// compared, so the base URL and MIME type go unchecked.
		return shadowOf((WebView) phone.view(id)).getLastLoadDataWithBaseURL().data;
	}

	/** Rows of a list or grid (a pull-to-refresh list counts its header and footer rows too). */
	int count(String id) {
		View v = phone.view(id);
		// The pull-to-refresh widget wraps the real list; unwrapping reaches the ListView whose
		// adapter holds the rows.
		if (v instanceof PullToRefreshBase)
			v = ((PullToRefreshBase<?>) v).getRefreshableView();
		// A ListView with header or footer views wraps its adapter so the count includes them:
		// twelve news items plus the pull header and a footer give 14.
		return ((AdapterView<?>) v).getAdapter().getCount();
	}

	/** Taps a view of the nth row of a layout's rows (the comments of a detail). */
	void tapIn(String id, int n, int viewId) {
		((ViewGroup) phone.view(id)).getChildAt(n).findViewById(viewId).performClick();
		// Lets the work the click starts, such as a request and its dialog, finish before the
		// caller asserts.
		phone.settle(500);
	}

	int rows(String id) {
		// Counts direct children only, so each laid-out row counts once whatever views it holds.
		return ((ViewGroup) phone.view(id)).getChildCount();
	}

	/** The drawable a view's background was made from. */
	int background(String id) {
		// Robolectric keeps the resource id a drawable came from, so a star's full, half or empty
		// state is compared by drawable id.
		return shadowOf(phone.view(id).getBackground()).getCreatedFromResId();
	}

	/** A comment of an item, as commentArticle stores it. */
	void comment(String item, String user, String text) {
		// Written straight into the server's table with a fixed date and reported "0", so the
		// comment exists before any screen loads it.
		store().insert("item_comments", Row.of("item", item, "user", user, "text", text, "date", "2024-05-01 10:00:00", "reported", "0"));
	}

	/**
	 * Opens a news item from the list, checks that opening it alone records a read by user 1,
	 * rates it four stars, then comments and checks both the screen and the store.
	 */
	@Test
	public void newsItemIsReadRatedAndCommented() {
		loginAs("ana");
		phone.open(new Intent(app, News.class));
		assertTrue(phone.screen().contains("Open-air cinema starts in June"));
		phone.row("lView", 1); // row 0 is the pull-to-refresh header
		assertEquals(News_More.class, phone.top().getClass());
		assertEquals("Open-air cinema starts in June", text("tvTitle"));
		assertTrue(html("news_description_wv").contains("Open-air cinema starts in June: the whole story."));
		// The reads row for item 1012 and user 1 comes from opening the detail, before any tap.
		assertTrue(store().find("reads", "item", "1012", "user", "1") != null);
		// No comment header yet; it is found once the first comment has been sent.
		assertNull(phone.find("headComment"));
		// The fourth big star and then the dialog's rate button; the thanks message and the full
		// star drawable confirm the rating was stored.
		phone.tap("ivStar_big4").tap(app.getString(R.string.rate_big));
		assertTrue(phone.screen().contains(app.getString(R.string.feedback_thanks)));
		phone.tap(app.getString(R.string.okay));
		assertEquals(R.drawable.star_full, background("ivStar_big4"));
		assertEquals("4", store().find("ratings", "item", "1012", "user", "1").s("rate"));

		phone.type("edComment", "See you there").tap(app.getString(R.string.send));
		// One comment gives the singular label.
		assertEquals("1 comment", text("tvComments"));
		assertEquals("See you there", text("userComment1"));
		assertEquals("Ana Souza", text("user1"));
		assertTrue(phone.find("headComment") != null);
		assertEquals("See you there", store().find("item_comments", "item", "1012", "user", "1").s("text"));
	}

	/**
	 * Eleven comments alternate between users 2 (even i) and 3 (odd i); the detail first holds 9
	 * rows in mainLay, and seeMore brings it to 11 and then disappears.
	 */
	@Test
	public void articleShowsItsCommentsWithSeeMore() {
		for (int i = 1; i <= 11; i++)
			comment("2003", i % 2 == 0 ? "2" : "3", "Comment " + i);
		loginAs("ana");
		phone.open(new Intent(app, Articles.class));
		phone.row("lView", 1);
		assertEquals(Articles_More.class, phone.top().getClass());
		assertEquals("Travelling with friends", text("tvTitle"));
		assertEquals("11 comments", text("tvComments"));
		assertEquals(9, rows("mainLay"));
		phone.tap("seeMore");
		assertEquals(11, rows("mainLay"));
		// After seeMore the last inserted comment is on screen and the button is gone.
		assertTrue(phone.screen().contains("Comment 11"));
		assertNull(phone.find("seeMore"));
	}

	/**
	 * Picks movie category 2, opens its first movie, checks the trailer embed, then shares it; the
	 * shared text must be the portal page URL under the test server's base URL.
	 */
	@Test
	public void movieOfACategoryIsSharedAsThePortalPage() {
		loginAs("ana");
		// Installs the package the share button targets in Robolectric's package manager, so the
		// app finds it installed.
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		phone.open(new Intent(app, Movies.class));
		phone.tap(app.getString(R.string.movies_cat_2));
		String list = phone.screen();
		assertTrue(list.contains("Open Roads") && list.contains("Two Mothers"));
		// A movie of another category must not be listed.
		assertFalse(list.contains("The Long Summer"));
		phone.row("lView", 1);
		assertEquals(Movie_Detail.class, phone.top().getClass());
		assertEquals("Open Roads", text("tvTitle"));
		assertTrue(html("movie_description_wv").contains("https://www.youtube.com/embed/trailer3004"));

		phone.tap(app.getString(R.string.share_whatsapp));
		// The last intent sent out of the app carries the share intent in EXTRA_INTENT, as
		// Intent.createChooser builds it; that inner intent holds the package and the text.
		Intent share = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", share.getPackage());
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		// The link starts with the URL AppTest put in the jalvalin.server property, so it follows
		// whatever port the server got at start.
		assertEquals(server.url() + "/www.portal.example/frontend-bs/vista_articulo.php?artid=3004&lang=en", link);
	}

	@Test
	public void usersVideosOpenInThePlayer() {
		loginAs("ana");
		phone.open(new Intent(app, Videos.class).putExtra("U_ID", "2"));
		String list = phone.screen();
		assertTrue(list.contains("1: Birthday cake | 0:42 | Views: 3"));
		assertTrue(list.contains("2: Campinas by night | 3:05 | Views: 12"));
		assertFalse(list.contains("Madrid rooftops"));
		phone.row("lView", 2);
		Intent play = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://www.youtube.com/watch?v=campinas1", play.getDataString());
	}

	/**
	 * The grid shows as many pictures as user 3 has in the store; tvAlbum switches to albums, the
	 * first album opens Photos_Album with album 11's pictures, and a grid cell opens the
	 * full-screen viewer.
	 */
	@Test
	public void usersPhotosAndAnAlbumsPictureFullScreen() {
		loginAs("ana");
		phone.open(new Intent(app, Photos.class).putExtra("U_ID", "3"));
		assertEquals(store().where("pictures", "user", "3").size(), count("gridView1"));
		phone.tap("tvAlbum");
		assertTrue(phone.screen().contains("0: Madrid"));
		phone.row("lView", 0);
		assertEquals(Photos_Album.class, phone.top().getClass());
		assertEquals(store().where("pictures", "album", "11").size(), count("gridView1"));
		phone.row("gridView1", 1);
		assertEquals(Social_Big_Image.class, phone.top().getClass());
		// Only the end of the image URL is compared, so its host part does not matter.
		assertTrue(phone.top().getIntent().getStringExtra("img").endsWith("/placeholder/picture-101.png"));
	}

	@Test
	public void newsPagesUntilTheEndAndAPullStartsAgain() {
		loginAs("ana");
		phone.open(new Intent(app, News.class));
		// The first page holds 10 items (the count after the pull shows it); scrolling to the end
		// fetches the remaining 2.
		phone.scroll("lView");
		assertEquals(12 + 2, count("lView")); // with the header and footer rows
		assertTrue(phone.screen().contains("12: City opens a new park by the river"));
		phone.scroll("lView");
		// A scroll past the last item gets an empty page, which shows the no-result alert instead
		// of adding rows.
		assertTrue(phone.screen().contains(app.getString(R.string.no_result_found)));
		phone.tap(app.getString(R.string.okay));
		phone.pull("lView");
		// The pull drops the loaded pages and fetches the first page again: 10 items plus header
		// and footer.
		assertEquals(10 + 2, count("lView"));
		// The refresh indicator is stopped once the reload is done.
		assertFalse(((PullToRefreshListView) phone.view("lView")).isRefreshing());
		phone.scroll("lView");
		// Paging resumes after the pull, bringing the count back to 12 + 2.
		assertEquals(12 + 2, count("lView"));
	}

	@Test
	public void ratingShowsTheAverageAndCountsOncePerUser() {
		store().insert("ratings", Row.of("item", "2001", "user", "2", "rate", "1"));
		loginAs("ana");
		phone.open(new Intent(app, Articles_More.class).putExtra("id", "2001"));
		assertEquals(R.drawable.star_full_s, background("ivStar1"));
		phone.tap("ivStar_big4").tap(app.getString(R.string.rate_big)).tap(app.getString(R.string.okay));
		// Leaving and reopening reloads the detail, so the stars show the server's new average.
		phone.back();
		phone.open(new Intent(app, Articles_More.class).putExtra("id", "2001"));
		assertEquals(R.drawable.star_full_s, background("ivStar2"));
		assertEquals(R.drawable.star_half_s, background("ivStar3"));
		phone.tap("ivStar_big1").tap(app.getString(R.string.rate_big));
		assertTrue(phone.screen().contains(app.getString(R.string.feedback_same)));
	}

	@Test
	public void aCommentIsReportedOnlyWhileTheItemHasIt() {
		comment("2001", "2", "Buy cheap watches");
		comment("2001", "3", "Nice one");
		loginAs("ana");
		phone.open(new Intent(app, Articles_More.class).putExtra("id", "2001"));
		phone.tap("btReport").type("field", "spam").tap(app.getString(R.string.report));
		assertTrue(phone.screen().contains(app.getString(R.string.report_comment_success)));
		Row reported = store().find("item_comments", "text", "Buy cheap watches");
		assertEquals("1", reported.s("reported"));
		// reportedBy holds the reporter's user id, 1 for the logged-in user.
		assertEquals("1", reported.s("reportedBy"));
		assertEquals("spam", reported.s("reason"));

		phone.tap(app.getString(R.string.okay));
		store().remove("item_comments", store().find("item_comments", "text", "Nice one"));
		tapIn("mainLay", 1, R.id.btReport);
		phone.tap(app.getString(R.string.report));
		assertTrue(phone.screen().contains(app.getString(R.string.req_failed)));
	}

	@Test
	public void anUnknownNewsItemFailsWithAnAlert() {
		loginAs("ana");
		phone.open(new Intent(app, News_More.class).putExtra("id", "999"));
		assertTrue(phone.screen().contains(app.getString(R.string.req_failed)));
	}

	@Test
	public void friendsOnlyPhotosAreHiddenFromAStranger() {
		// picsPrivacy "30" is the same code a post gets when published for Friends; a viewer who
		// is not a friend sees album_private in the album screen.
		store().user("2").set("picsPrivacy", "30");
		loginAs("fabio");
		phone.open(new Intent(app, Photos.class).putExtra("U_ID", "2"));
		phone.tap("tvAlbum").row("lView", 0);
		assertEquals(Photos_Album.class, phone.top().getClass());
		assertTrue(phone.screen().contains(app.getString(R.string.album_private)));
	}

	@Test
	public void albumPicturesComePageByPage() {
		for (int i = 0; i < 22; i++)
			store().insert("pictures", Row.of("user", "3", "album", "11", "date", "2024-04-01 10:" + (10 + i) + ":00"));
		loginAs("ana");
		int all = store().where("pictures", "album", "11").size();
		phone.open(new Intent(app, Photos_Album.class).putExtra("A_ID", "11").putExtra("check", "1"));
		assertEquals(20, count("gridView1"));
		phone.scroll("gridView1");
		assertEquals(all, count("gridView1"));
		phone.scroll("gridView1");
		assertEquals(all, count("gridView1"));
	}
}
