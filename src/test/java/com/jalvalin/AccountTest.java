/*
 * Runs the login, Home, logout, push and search flows end to end on the phone from AppTest, which
 * taps by text or view name, advances time and keeps the activity stack. The tests run against a
 * server whose rows they read and change through store(). Each test sets up accounts or logs a
 * user in, drives the screens, then checks the top activity, the app's SharedPreferences and the
 * server's records.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.jalvalin.server.Row;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Facebook and Google logins, the pages, Home, logout, push, the search shortcuts. */
public class AccountTest extends AppTest {
	/**
	 * Forgets the accounts set up through phone.account for both sign-in libraries, so no test
	 * starts already signed in.
	 */
	@After
	public void signOutOfThePhone() {
		FacebookSdk.clearPhoneAccount();
		SignInHubActivity.clearPhoneAccount();
	}

	Activity openLogin() {
		// Fixes the app language to English, matching the labels the tests tap.
		prefs().edit().putString("lang", "en").commit();
		return phone.open(new Intent(app, Login.class));
	}

	/** Lets the phone run until the background work the Phone doesn't follow (intent services) is done. */
	void waitFor(BooleanSupplier done) {
		// Polls for up to 10 seconds of real time, advancing the phone 100 ms per round; the final
		// assert fails the test if the condition never held.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			phone.settle(100);
		assertTrue(done.getAsBoolean());
	}

	String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	@Test
	public void facebookLoginOfAKnownAccountOpensHome() {
		phone.account("facebook", "100000000000003", "carla@mail.test", "Carla", "Carla Ruiz");
		openLogin();
		phone.tap("Log in with Facebook");
		// The login must land on Home, store server id 3, mark the Facebook login, and open a
		// server session that belongs to user 3.
		assertEquals(Home.class, phone.top().getClass());
		assertEquals("3", prefs().getString("_ID", ""));
		assertTrue(prefs().getBoolean("loginthroughfb", false));
		assertEquals("3", store().session(prefs().getString("_SessionID", "")).id());
	}

	@Test
	public void newFacebookAccountAsksForAUsernameAndFinishesSignUp() {
		phone.account("facebook", "100000000000077", "gina@mail.test", "Gina", "Gina Smith");
		openLogin();
		phone.tap("Log in with Facebook");
		assertTrue(phone.screen().contains(app.getString(R.string.un_alert, "Facebook")));
		// An unknown Facebook id gets a username prompt; the new server row keeps that id with
		// registered "0" while the second sign-up step is open.
		phone.type("field", "gina").tap("Ok");
		assertEquals(Sign_Up_Two.class, phone.top().getClass());
		Row u = store().userByName("gina");
		assertEquals("100000000000077", u.s("facebook"));
		assertEquals("0", u.s("registered"));
		assertEquals(u.id(), prefs().getString("_ID", ""));
	}

	@Test
	public void olderFacebookScreenFindsTheAccountByEmail() {
		phone.account("facebook", "555", "carla@mail.test", "Carla", "Carla Ruiz");
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, FacebookLogin.class));
		phone.tap("authButton");
		// The test expects this screen to match user 3 through the account's email.
		assertEquals(Home.class, phone.top().getClass());
		assertEquals("3", prefs().getString("_ID", ""));
	}

	@Test
	public void olderFacebookScreenAsksANewAccountForAUsername() {
		phone.account("facebook", "556", "hugo@mail.test", "Hugo", "Hugo Lopes");
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, FacebookLogin.class));
		phone.tap("authButton");
		assertTrue(phone.screen().contains(app.getString(R.string.un_alert, "Facebook")));
		phone.type("field", "hugo").tap(app.getString(R.string.save));
		assertEquals(store().userByName("hugo").id(), prefs().getString("_ID", ""));
	}

	@Test
	public void googleLoginOfAKnownAccountOpensHome() {
		phone.account("google", "200000000000000000002", "bruno@mail.test", "Bruno", "Bruno Lima");
		openLogin();
		phone.tap("Sign in with Google");
		assertEquals(Home.class, phone.top().getClass());
		assertEquals("2", prefs().getString("_ID", ""));
		assertEquals("0", prefs().getString("fb_user_login", ""));
		assertEquals("2", store().session(prefs().getString("_SessionID", "")).id());
	}

	@Test
	public void googleLoginRefusesADeactivatedAccountAndATakenUsername() {
		// The first login uses the Google id just set on an existing user and is expected to fail
		// with req_failed.
		store().userByName("diego").set("google", "400");
		phone.account("google", "400", "diego@mail.test", "Diego", "Diego Costa");
		openLogin();
		phone.tap("Sign in with Google");
		assertTrue(phone.screen().contains(app.getString(R.string.req_failed)));
		phone.back();
		phone.account("google", "999", "gina@mail.test", "Gina", "Gina Smith");
		phone.tap("Sign in with Google");
		assertTrue(phone.screen().contains("Gina Smith"));
		phone.type("field", "ana").tap("Ok");
		// A username already taken is refused with un_exist_alert before a free one is accepted.
		assertTrue(phone.screen().contains(app.getString(R.string.un_exist_alert)));
		phone.type("field", "gina").tap("Save");
		assertEquals(Sign_Up_Two.class, phone.top().getClass());
		assertEquals("999", store().userByName("gina").s("google"));
	}

	@Test
	public void forgottenPasswordAndPrivacyPolicyPagesComeFromTheServer() {
		openLogin();
		phone.tap("Forgot password?");
		// Each WebView is checked through the url it last loaded, which must point at the test
		// server.
		String page = shadowOf((WebView) phone.view("forgetWeb")).getLastLoadedUrl();
		assertEquals(server.url() + "/www.service.example/frontend-bs/password_recovery.php?lang=en", page);
		phone.tap("Back").tap("Privacy policy");
		page = shadowOf((WebView) phone.view("mwebView")).getLastLoadedUrl();
		assertTrue(page.startsWith(server.url() + "/www.sample-site.example/index.php?"));
	}

	@Test
	public void homeStoresTheProfileAndCountsBadgesForReal() {
		loginAs("ana");
		phone.open(new Intent(app, Home.class).putExtra("fromSplash", true));
		assertEquals("ana@mail.test", prefs().getString("u_email", ""));
		assertEquals("Brazil", prefs().getString("u_country", ""));
		assertTrue(prefs().getBoolean("isAdmin", false));
		assertEquals("1", text(R.id.badgeTextMsg));
		assertEquals("3", text(R.id.badgeText));
		// a new message for ana, and fabio's friend request is gone: the next poll (15 s) counts
		// them, and the other screens hear of it
		store().insert("messages", Row.of("parent", "9", "from", "2", "to", "1", "body", "Hi", "date", "2024-03-07 10:00:00", "read", "0"));
		store().remove("friend_requests", store().find("friend_requests", "from", "6", "to", "1"));
		// Settings is opened before the wait, so the new counts are checked on My_Account.
		phone.tap("Settings");
		phone.settle(15000);
		assertEquals(My_Account.class, phone.top().getClass());
		assertEquals("2", text(R.id.badgeText));
		assertEquals("3", text(R.id.badgeTextNoti));
		assertEquals(View.GONE, phone.top().findViewById(R.id.badgeTextNotiFrd).getVisibility());
	}

	@Test
	public void homeAsksForARatingOnlyWhenTheServerThresholdsAreMet() {
		loginAs("ana");
		long day = 24 * 3600 * 1000L;
		// With firstLaunch four days back, openCount 2 and the server's vecesAbierto at 4, the
		// first open raises the count to 3 and asks nothing. The second open reaches 4 and shows
		// the rating dialog.
		prefs().edit().putLong("firstLaunch", System.currentTimeMillis() - 4 * day).putInt("openCount", 2).commit();
		store().table("config").get(0).set("vecesAbierto", "4");
		phone.open(new Intent(app, Home.class).putExtra("fromSplash", true));
		assertNull(phone.dialog());
		assertEquals(3, prefs().getInt("openCount", 0));
		phone.open(new Intent(app, Home.class).putExtra("fromSplash", true));
		assertTrue(phone.screen().contains(app.getString(R.string.never_button)));
		phone.tap("Never");
		assertTrue(prefs().getBoolean("neverShowAppRating", false));
	}

	@Test
	public void everyHomeTileOpensItsScreen() {
		loginAs("ana");
		phone.location(-23.55, -46.63);
		Activity home = phone.open(new Intent(app, Home.class));
		Object[][] tiles = { { "Social", Social_Net.class }, { "Map", Mapa.class }, { "Search", SearchBtnScreen.class },
				{ "Quick search", Home_Search.class }, { "Messages", Messages.class }, { "Chat", Chat_Screen.class },
				{ "Notifications", Notifications.class }, { "News", News.class }, { "Articles", Articles.class },
				{ "Events", Events.class }, { "Movies", Movies.class }, { "Settings", My_Account.class } };
		for (Object[] t : tiles) {
			phone.tap((String) t[0]);
			assertEquals(t[1], phone.top().getClass());
			// Backs out of at most four screens per tile, so a tile whose screens don't lead back
			// to Home fails the assert instead of looping.
			for (int i = 0; i < 4 && phone.top() != home; i++)
				phone.back();
			assertEquals(home, phone.top());
		}
	}

	@Test
	public void logoutEndsTheSessionOnTheServerAndUnregistersTheDevice() {
		loginAs("ana");
		String token = prefs().getString("_SessionID", "");
		SharedPreferences device = PreferenceManager.getDefaultSharedPreferences(app);
		device.edit().putString("registrationID", "reg-1").putString("FCMtoken", "fcm-1").commit();
		phone.open(new Intent(app, Home.class));
		// The second tap confirms the logout dialog.
		phone.tap("Log out").tap("Log out");
		assertEquals(Login.class, phone.top().getClass());
		assertNull(store().session(token));
		assertEquals("", prefs().getString("_SessionID", ""));
		assertFalse(prefs().contains("_ID"));
		// The language survives logout, while the session and the user id are removed.
		assertEquals("en", prefs().getString("lang", ""));
		// The device registration is dropped by a background service, so the test waits for it.
		waitFor(() -> !device.contains("registrationID"));
	}

	@Test
	public void deviceRegistersForPushAndAPushOpensHome() throws Exception {
		loginAs("ana");
		prefs().edit().putString("u_email", "ana@mail.test").commit();
		SharedPreferences device = PreferenceManager.getDefaultSharedPreferences(app);
		phone.launch();
		// Registration runs in the background after launch; its id is then looked up among the
		// hub's registrations to check the tag built from the stored email.
		waitFor(() -> device.contains("registrationID"));
		Registration reg = null;
		for (Registration r : NotificationHub.getRegistrations())
			if (r.getRegistrationId().equals(device.getString("registrationID", "")))
				reg = r;
		assertEquals(Arrays.asList("username:ana@mail.test"), reg.getTags());
		phone.settle(1000);
		phone.grant();
		phone.settle(2500);
		// The activity on top after the permission prompt is kept, to check later that the push
		// opens a new Home.
		Activity home = phone.top();
		// Moving to Settings first shows the push opening Home from another screen.
		phone.tap("Settings");
		// The push is handed straight to the broadcast receiver as a message of type message.
		new NotificationsBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Carla sent you a message").putExtra("type", "message"));
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Carla sent you a message", shadowOf(shown.get(0)).getContentText());
		shown.get(0).contentIntent.send();
		phone.settle(500);
		assertEquals(Home.class, phone.top().getClass());
		assertNotSame(home, phone.top());
		// The notification's Home replaces the whole stack rather than sitting on top of it.
		assertEquals(1, phone.stack.size());
	}

	@Test
	public void searchShortcutsOpenTheirScreens() {
		loginAs("ana");
		phone.location(-23.55, -46.63);
		Activity home = phone.open(new Intent(app, Home.class));
		phone.tap("Search").tap("People");
		// People opens Users with srchBtnCheck "2", and Users opens Users_Search at once, so going
		// back shows Users below it.
		assertEquals(Users_Search.class, phone.top().getClass());
		phone.back();
		assertEquals(Users.class, phone.top().getClass());
		assertEquals("2", phone.top().getIntent().getStringExtra("srchBtnCheck"));
		phone.back();
		phone.tap("Quick search").tap("Cancel");
		// Cancel on the quick search leads straight back to the Home kept above.
		assertEquals(home, phone.top());
		phone.open(new Intent(app, Search.class));
		phone.tap("Places");
		assertEquals(Places.class, phone.top().getClass());
		assertEquals(2, phone.stack.size());
	}
}
