package com.jalvalin;

import android.app.Application;
import android.content.SharedPreferences;

import com.jalvalin.device.Phone;
import com.jalvalin.server.Row;
import com.jalvalin.server.Store;
import com.jalvalin.server.WebServer;
import com.jalvalin.storage.GPSPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app on the phone stand-in against the server replacement (one server a JVM, reset before each test). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static WebServer server;
	protected Application app;
	protected Phone phone;

	@Before
	public void startPhone() {
		if (server == null) {
			server = WebServer.start(0);
			System.setProperty("jalvalin.server", server.url());
		}
		server.reset();
		app = RuntimeEnvironment.getApplication();
		phone = new Phone(System.out);
	}

	/** The next test's app initialises Parse again: the library keeps it in statics. */
	@After
	public void forgetParse() throws Exception {
		Class<?> core = Class.forName("com.parse.ParseCorePlugins"), plugins = Class.forName("com.parse.ParsePlugins");
		java.lang.reflect.Method instance = core.getDeclaredMethod("getInstance"), coreReset = core.getDeclaredMethod("reset"), reset = plugins.getDeclaredMethod("reset");
		instance.setAccessible(true);
		coreReset.setAccessible(true);
		reset.setAccessible(true);
		coreReset.invoke(instance.invoke(null));
		reset.invoke(null);
	}

	protected Store store() {
		return server.store();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("GPS", 0);
	}

	/** What a login leaves behind for a user of the server's data file, so that screens open as for that user. */
	protected Row loginAs(String username) {
		Row u = store().userByName(username);
		prefs().edit().putString("lang", "en").putString("_ID", u.id()).putString("user_name", username).commit();
		GPSPreferences.setSessionToken(app, store().login(u));
		Constants.setURLToken(app);
		return u;
	}
}
