/*
 * Covers account and profile flows: sign-up with its refusals, your own profile and another user's
 * wall, friendship and blocking started from a profile, picture uploads, and each settings screen
 * with its saved choices. Several tests reach settings through home(), so the profile prefs the
 * settings screens read are already stored. Assertions compare screen text, the top activity and
 * user row fields in the store; the header counts are computed from the store at assertion time.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalvalin.server.Row;
import com.jalvalin.server.Store;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Sign-up, profiles, friendship from a profile, pictures, settings, blocks, deactivation. */
public class ProfileTest extends AppTest {

	/**
	 * Resolves a string resource of the app, so labels compare in the app's language.
	 */
	String text(int id) {
		return app.getString(id);
	}

	/** The header's counts of a user's pictures, videos and friends. */
	String counts(String id) {
		// Counts pictures, videos and friends from the store when called, giving for example "3 |
		// Photos | 1 | Videos | 2 | Friends".
		return store().where("pictures", "user", id).size() + " | Photos | " + store().where("videos", "user", id).size() + " | Videos | "
				+ store().friendIds(id).size() + " | Friends";
	}

	/** Home first, as the app starts: it stores the profile (u_* prefs) the settings screens read. */
	void home(String username) {
		loginAs(username);
		phone.open(new Intent(app, Home.class));
		// Tapping Settings leaves My_Account on top, which later tests return to with back().
		phone.tap("Settings");
	}

	@Test
	public void signUpThenBasicInformationOpensHome() {
		// The "en" language preference makes the English labels that the taps use match.
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, Login.class));
		phone.tap("Sign up").type("userName", "gabi").type("userEmail", "gabi@mail.test").type("userPassword", "gabi123")
				.type("userConfirmPassword", "gabi123").tap("btSignUp");
		assertEquals(Sign_Up_Two.class, phone.top().getClass());
		// Tapping OK on the birth picker accepts the date it opens with.
		phone.type("edName", "Gabriela Reis").tap("tvSex").tap(text(R.string.woman)).tap("tvBirth").tap("OK");
		phone.tap("tvCountry").tap("Brazil").tap("tvState").tap("São Paulo").tap("tvCity").type("edSearch", "Campi");
		// The 1500 ms wait lets the city suggestions load before one is tapped.
		phone.settle(1500);
		phone.tap("Campinas, São Paulo, Brazil");
		assertTrue(phone.screen().contains("[tvCity] Campinas"));
		// Continue saves the data and OK confirms the dialog, which leads to Home.
		phone.tap("Continue").tap("OK");
		assertEquals(Home.class, phone.top().getClass());
		Row u = store().userByName("gabi");
		assertEquals("1", u.s("registered"));
		// The woman option is stored as "Mujer", and the country as id "1".
		assertEquals("Gabriela Reis|Mujer|1|São Paulo|Campinas", String.join("|", u.s("name"), u.s("sex"), u.s("country"), u.s("state"), u.s("city")));
		// The password is checked through the store, not by comparing stored text.
		assertTrue(store().checkPassword(u, "gabi123"));
	}

	@Test
	public void signUpRefusesATakenUserNameOrEmail() {
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, Sign_Up.class));
		phone.type("userName", "ANA").type("userEmail", "new@mail.test").type("userPassword", "x1").type("userConfirmPassword", "x1")
				.tap("btSignUp");
		// "ANA" is refused as taken, so the username check ignores case.
		assertTrue(phone.screen().contains(text(R.string.un_exist_alert)));
		// back() dismisses the alert while the typed fields keep their values. An upper-case email
		// is refused as taken in the same way.
		phone.back().type("userName", "newbie").type("userEmail", "CARLA@mail.test").tap("btSignUp");
		assertTrue(phone.screen().contains(text(R.string.email_exists)));
		phone.back().type("userEmail", "newbie@mail.test").type("userConfirmPassword", "other").tap("btSignUp");
		assertTrue(phone.screen().contains(text(R.string.password_not_match)));
		assertEquals(Sign_Up.class, phone.top().getClass());
		// After the three refusals, no user "newbie" exists.
		assertNull(store().userByName("newbie"));
	}

	@Test
	public void myProfileAndAnotherUsersWall() {
		home("ana");
		phone.tap("My profile");
		String mine = phone.screen();
		// The own-profile header shows Edit profile instead of friend and message buttons,
		// followed by counts that match the store.
		assertTrue(mine, mine.contains("Ana Souza | Edit profile | About me | " + counts("1")));
		assertTrue(mine.contains("Hello everyone! Who wants a #coffee? | " + store().where("likes", "post", "5").size() + " likes"));
		// Tapping the like area adds user 1's like to post 8, and its label turns to unlike.
		phone.tap("likeCountLay");
		assertNotNull(store().find("likes", "post", "8", "user", "1"));
		String liked = phone.screen();
		assertTrue(liked, liked.contains("Happy birthday, Ana! | 1 " + text(R.string.like)) && liked.contains(text(R.string.unlike)));
		phone.tap("#coffee");
		assertEquals(Social_Net.class, phone.top().getClass());
		// A hashtag opens Social_Net with the tag, # included, as an extra.
		assertEquals("#coffee", phone.top().getIntent().getStringExtra("hashtag"));
		phone.back().tap("Bruno Lima");
		assertEquals("2", phone.top().getIntent().getStringExtra("U_ID"));
		String his = phone.screen();
		// A friend's wall shows the Friends and Message buttons instead of Edit profile.
		assertTrue(his, his.contains("Bruno Lima | Friends | Message | About me | " + counts("2")));
		assertTrue(his.contains("Good morning! Coffee first. #coffee"));
	}

	@Test
	public void aPictureDeletedFromTheProfileLeavesItsWall() {
		loginAs("bruno");
		phone.open(new Intent(app, My_Profile.class));
		// The ivImg of row 4 opens picture 106. Deleting it with "Yes" returns to the profile.
		phone.row("lView", 4, "ivImg");
		phone.tap("deletePic").tap("Yes");
		assertEquals(My_Profile.class, phone.top().getClass());
		assertNull(store().byId("pictures", "106"));
		String s = phone.screen();
		assertFalse(s.contains("Campinas from the hill"));
		// The header count drops with the deleted picture.
		assertTrue(s.contains(counts("2")));
	}

	@Test
	public void friendshipFromAProfile() {
		loginAs("ana");
		// fabio asked ana: "Add friend" accepts his request
		phone.open(new Intent(app, My_Profile.class).putExtra("U_ID", "6"));
		// With user 6's request to user 1 pending, the first tap accepts it.
		phone.tap("btFriend");
		assertTrue(store().friends("1", "6"));
		phone.tap("btFriend").tap(text(R.string.unfriend));
		assertFalse(store().friends("1", "6"));
		// With no friendship and no request left, the next tap sends a request and reports it as
		// already sent.
		phone.tap("btFriend");
		assertTrue(phone.screen().contains(text(R.string.frd_request_already_sent)));
		assertNotNull(store().find("friend_requests", "from", "1", "to", "6"));
		// Unfriend on a pending request withdraws it, and the button returns to Add friend.
		phone.tap("btFriend").tap(text(R.string.unfriend));
		assertNull(store().find("friend_requests", "from", "1", "to", "6"));
		assertTrue(phone.screen().contains(text(R.string.add_friend)));
		phone.tap("btMsg");
		assertEquals(Compose_Message.class, phone.top().getClass());
		assertEquals("fabio", phone.top().getIntent().getStringExtra("usrname"));
	}

	@Test
	public void aboutMeShowsTheDetailsAndHidesContactsOfOthers() {
		loginAs("ana");
		phone.open(new Intent(app, My_Profile.class).putExtra("U_ID", "2"));
		phone.tap(text(R.string.about_me));
		String about = phone.screen();
		assertTrue(about, about.contains("[tvName] Bruno Lima") && about.contains("[tvCity] Campinas") && about.contains("[tvAbout] Photographer.")
				&& about.contains("[tvOrn] Homosexual"));
		// Another user's email is not shown. The user's own about page does show it.
		assertFalse(about.contains("bruno@mail.test"));
		phone.back().back();
		phone.open(new Intent(app, My_Profile.class));
		phone.tap(text(R.string.about_me));
		assertTrue(phone.screen().contains("[tvEmail] ana@mail.test"));
	}

	@Test
	public void editProfileSavesTheChangesAndRefusesATakenUserName() {
		home("ana");
		phone.tap("Edit profile");
		assertTrue(phone.screen().contains("[edName] Ana Souza"));
		phone.type("edUserName", "bruno").type("edEmail", "ana@mail.test").tap("Save");
		// A username that belongs to another user is refused, even with the email unchanged.
		assertTrue(phone.screen().contains(text(R.string.un_exist_alert)));
		phone.back().type("edUserName", "anita").type("edAbout", "Tea now.").tap("tvCity").tap("Campinas").tap("Save");
		assertTrue(phone.screen().contains(text(R.string.profile_saved)));
		phone.tap("OK");
		Row u = store().user("1");
		assertEquals("anita|ana@mail.test|Tea now.|Campinas", String.join("|", u.s("username"), u.s("email"), u.s("about"), u.s("city")));
		// A successful save also updates the u_username preference.
		assertEquals("anita", prefs().getString("u_username", ""));
	}

	@Test
	public void profileAndCoverPicturesAreUploaded() throws Exception {
		File pic = File.createTempFile("pic", ".png");
		// A 40 by 30 PNG filled with one color, written to a temporary file for the picker.
		Files.write(pic.toPath(), Store.png(40, 30, 0xC85028));
		home("ana");
		phone.tap("My profile").tap("btChangeDP").pick(pic.getPath());
		String dp = store().user("1").s("picture");
		// The stored path starts with "uploads/" and resolves to a non-empty image.
		assertTrue(dp, dp.startsWith("uploads/") && store().image(dp).length > 0);
		phone.tap("btChangeCover").pick(pic.getPath());
		// The cover goes through SetCoverPic, and it is only saved when Save is tapped there.
		assertEquals(SetCoverPic.class, phone.top().getClass());
		phone.tap("Save");
		String cover = store().user("1").s("cover");
		assertTrue(cover, cover.startsWith("uploads/") && store().image(cover).length > 0);
		assertEquals(My_Profile.class, phone.top().getClass());
		phone.back();
		// The profile was opened from settings, so back returns to My_Account.
		assertEquals(My_Account.class, phone.top().getClass());
	}

	@Test
	public void settingsOpenEachSetting() {
		home("ana");
		String[][] items = { { "My profile", "My_Profile" }, { "Privacy", "Privacy" }, { "Notifications", "Account_Notifications" },
				{ "Blocked users", "Block_User" }, { "Invite friends", "Friends_Invite" }, { "Deactivate account", "Deactivate_Account" } };
		for (String[] item : items) {
			phone.tap(item[0]);
			// Each label must open the activity with the listed simple class name, and back must
			// return to My_Account.
			assertEquals(item[1], phone.top().getClass().getSimpleName());
			phone.back();
			assertEquals(My_Account.class, phone.top().getClass());
		}
		phone.tap("Edit profile");
		assertEquals(Edit_Profile.class, phone.top().getClass());
	}

	@Test
	public void privacyChoicesAreSavedAndLoadedBack() {
		home("carla");
		phone.tap("Privacy");
		// This user's photos privacy starts at friends.
		assertTrue(phone.screen().contains("[btPhotos] " + text(R.string.friends)));
		phone.tap("btPosts").tap(text(R.string.privacy_private)).tap("btPhotos").tap(text(R.string.privacy_public))
				.tap("btFriend").tap(text(R.string.friends)).tap("Save");
		assertTrue(phone.screen().contains(text(R.string.privacy_changed)));
		phone.tap("OK");
		Row u = store().user("3");
		// The stored codes come out as private 40, public 0 and friends 30. Videos stay at 0
		// because they were not touched.
		assertEquals("40|0|30|0", String.join("|", u.s("postsPrivacy"), u.s("picsPrivacy"), u.s("friendsPrivacy"), u.s("videosPrivacy")));
		phone.tap("Privacy");
		String again = phone.screen();
		assertTrue(again, again.contains("[btPosts] " + text(R.string.privacy_private)) && again.contains("[btPhotos] " + text(R.string.privacy_public))
				&& again.contains("[btFriend] " + text(R.string.friends)));
	}

	@Test
	public void notificationTogglesAreSavedAndLoadedBack() {
		home("ana");
		phone.tap("Notifications");
		// Toggling the first, fourth and sixth switches turns messages, comments and posts off,
		// and the other three stay on.
		phone.tap("iv1").tap("iv4").tap("iv6").tap("Save");
		assertTrue(phone.screen().contains(text(R.string.privacy_changed)));
		phone.tap("OK");
		Row u = store().user("1");
		assertEquals("0|1|1|0|1|0", String.join("|", u.s("notifyMessages"), u.s("notifyFriendRequest"), u.s("notifyLikes"),
				u.s("notifyComments"), u.s("notifyFriendApproved"), u.s("notifyPosts")));
		// loaded back: saving again unchanged keeps them
		phone.tap("Notifications").tap("Save").tap("OK");
		// Saving again without changes keeps the three at 0, so the screen loads the stored values
		// instead of defaults.
		assertEquals("0|0|0", u.s("notifyMessages") + "|" + u.s("notifyComments") + "|" + u.s("notifyPosts"));
	}

	@Test
	public void blockAUserChosenWithAddRecipientAndUnblock() {
		home("ana");
		phone.tap("Blocked users").tap("Choose user").type("edSearch", "bru");
		// The 2000 ms wait lets the user search return before the user is tapped.
		phone.settle(2000);
		phone.tap("bruno");
		assertEquals(Block_User.class, phone.top().getClass());
		// The chosen user waits on Block_User with a Remove option until Block is tapped.
		assertTrue(phone.screen().contains("bruno | Remove"));
		phone.tap(text(R.string.block));
		assertTrue(store().blocked("1", "2"));
		assertTrue(phone.screen().contains("bruno | " + text(R.string.unblock)));
		phone.tap(text(R.string.unblock));
		assertFalse(store().blocked("1", "2"));
		// After unblocking, the user no longer shows with an unblock option.
		assertFalse(phone.screen().contains("bruno | " + text(R.string.unblock)));
	}

	@Test
	public void aUserBlockedFromTheProfileStopsAppearing() {
		loginAs("ana");
		phone.open(new Intent(app, My_Profile.class).putExtra("U_ID", "6"));
		phone.tap("btBlockUser");
		// The block button on a profile opens the same block screen with that user preselected.
		assertTrue(phone.screen().contains("fabio | Remove"));
		phone.tap(text(R.string.block));
		assertTrue(store().blocked("1", "6"));
		assertTrue(phone.screen().contains("fabio | " + text(R.string.unblock)));
		// his friend request is gone, he is not among the users, his profile does not open
		phone.open(new Intent(app, Friends_Request.class));
		assertTrue(phone.screen().contains(text(R.string.no_pending_requests)));
		phone.back().open(new Intent(app, Users.class).putExtra("search", "1"));
		assertFalse(phone.screen().contains("fabio"));
		phone.open(new Intent(app, My_Profile.class).putExtra("U_ID", "6"));
		// The blocked user's profile fails with req_failed.
		assertTrue(phone.screen().contains(text(R.string.req_failed)));
	}

	@Test
	public void deactivatedAccountLogsOutAndCannotLogInAgain() {
		home("bruno");
		// Deactivate is tapped twice: once on the screen and once to confirm.
		phone.tap("Deactivate account").tap(text(R.string.deactivate)).tap(text(R.string.deactivate));
		assertEquals(Login.class, phone.top().getClass());
		assertTrue(store().user("2").is("deactivated"));
		// Deactivation also clears the session id, so the app returns to Login.
		assertEquals("", prefs().getString("_SessionID", ""));
		phone.type("userName", "bruno").type("userPassword", "bruno123").tap("Log in");
		// Logging in again with the right password is refused with incorrect_form.
		assertTrue(phone.screen().contains(text(R.string.incorrect_form)));
		assertEquals(Login.class, phone.top().getClass());
	}
}
