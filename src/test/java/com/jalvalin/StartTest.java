/*
 * Tests run the app's first screens through the AppTest `phone` driver: launch through Splash to
 * Home, Login or language choice, picking a language, and logging in by form or with stored
 * credentials. Each test seeds the shared preferences, then launches or opens a screen, taps and
 * types, and checks the top activity, preference keys and the session store.
 */
package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** The start, the language, the login. */
public class StartTest extends AppTest {
	/** The app's start: Splash asks for the location after 1 s; the phone answers; Splash routes 2 s later. */
	void start(boolean grant) {
		phone.launch();
		// The 1000 ms let Splash make its permission request before grant or deny answer it; deny
		// throws when no request exists yet.
		phone.settle(1000);
		if (grant)
			phone.grant();
		else
			phone.deny();
		// 2500 ms covers the 2 s routing delay with some margin, so the routed screen is on top
		// afterwards.
		phone.settle(2500);
	}

	@Test
	public void startWithAStoredSessionOpensHome() {
		loginAs("ana");
		// The session must be stored before launch, because Splash decides where to go while it
		// starts.
		start(true);
		assertEquals(Home.class, phone.top().getClass());
		assertTrue(phone.top().getIntent().getBooleanExtra("fromSplash", false));
	}

	@Test
	public void refusedLocationStillLeavesTheSplash() {
		// With a language already stored, Splash skips Select_Language; the 42–43 test shows that
		// without one it goes there.
		prefs().edit().putString("lang", "en").commit();
		start(false);
		assertEquals(Login.class, phone.top().getClass());
	}

	@Test
	public void chosenLanguageIsStoredAndLoginSpeaksIt() {
		start(true);
		assertEquals(Select_Language.class, phone.top().getClass());
		phone.tap("Português").tap("Done");
		assertEquals("pt", prefs().getString("lang", ""));
		assertEquals(Login.class, phone.top().getClass());
		// The login button is found by its Portuguese text, which shows that Login follows the
		// stored language; with both fields empty it shows the prompt.
		phone.tap("Entrar");
		assertTrue(phone.screen().contains("Digite seu usuário e sua senha."));
	}

	@Test
	public void noLanguageChosenAlertsAndBackClosesTheApp() {
		start(true);
		phone.tap("Done");
		assertTrue(phone.screen().contains(app.getString(R.string.lang_alert)));
		// The first back closes the alert, because back goes to a shown dialog first; the second
		// finishes Select_Language, which empties the stack.
		phone.back().back();
		assertNull(phone.top());
		assertEquals("", prefs().getString("lang", ""));
	}

	@Test
	public void loginWithUserAndPasswordOpensHome() {
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, Login.class));
		phone.type("userName", "ana").type("userPassword", "secret").tap("Log in");
		assertEquals(Home.class, phone.top().getClass());
		assertEquals("1", prefs().getString("_ID", ""));
		assertTrue(store().session(prefs().getString("_SessionID", "")) != null);
	}

	@Test
	public void wrongPasswordOrEmptyFieldStaysOnLogin() {
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, Login.class));
		phone.type("userName", "ana").tap("Log in");
		assertTrue(phone.screen().contains(app.getString(R.string.incomplete_form)));
		// Back dismisses the incomplete-form dialog; userName still holds "ana", so only the
		// password is typed.
		phone.back().type("userPassword", "wrong").tap("Log in");
		assertTrue(phone.screen().contains(app.getString(R.string.incorrect_form)));
		assertEquals(Login.class, phone.top().getClass());
	}

	@Test
	public void unfinishedRegistrationGoesToSignUpTwo() {
		prefs().edit().putString("lang", "en").commit();
		phone.open(new Intent(app, Login.class));
		phone.type("userName", "eva").type("userPassword", "eva123").tap("Log in");
		assertTrue(phone.screen().contains(app.getString(R.string.fill_basic_info)));
		phone.tap("OK");
		assertEquals(Sign_Up_Two.class, phone.top().getClass());
		assertEquals("eva", phone.top().getIntent().getStringExtra("u_name"));
		assertEquals("5", prefs().getString("_ID", ""));
	}

	@Test
	public void reloginWithStoredCredentialsOpensHomeWithANewSession() {
		prefs().edit().putString("lang", "en").putString("_ID", "1").putString("user_name", "ana").putString("pwd", "secret").commit();
		start(true);
		assertEquals(Home.class, phone.top().getClass());
		assertEquals("1", store().session(prefs().getString("_SessionID", "")).id());
	}

	@Test
	public void reloginThatFailsStaysOnLogin() {
		prefs().edit().putString("lang", "en").putString("_ID", "1").putString("user_name", "ana").putString("pwd", "secret").commit();
		// the server can't be reached: the request fails ("0")
		String service = Constants.URLPost;
		// URLPost is static, so the finally restores it even if open throws. open already settles
		// 500 ms, so the failed request is done before the address is restored.
		Constants.URLPost = Constants.site("http://www.service.example/down.php");
		try {
			phone.open(new Intent(app, Login.class).putExtra("relogin", true));
		} finally {
			Constants.URLPost = service;
		}
		assertEquals(Login.class, phone.top().getClass());
		assertEquals("", prefs().getString("_SessionID", ""));
	}
}
