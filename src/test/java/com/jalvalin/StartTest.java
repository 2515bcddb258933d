package com.jalvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Jobs A1-A3: the start, the language, the login. */
public class StartTest extends AppTest {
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
		phone.back().type("userPassword", "wrong").tap("Log in");
		assertTrue(phone.screen().contains(app.getString(R.string.incorrect_form)));
		assertEquals(Login.class, phone.top().getClass());
	}
}
