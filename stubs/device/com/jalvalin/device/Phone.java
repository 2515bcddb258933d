// The phone stand-in: a small Robolectric driver that plays the phone for the app (Robolectric is the app's
// host here). It keeps the activity stack as Android would (starts what the app starts, finishes what it
// finishes, hands results back, runs started services), and taps, types and reads the screen on command.
// Used by PhoneSession (commands from standard input or a file) and by the tests.
package com.jalvalin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class Phone {
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		Activity caller;
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Screen> stack = new ArrayList<>();
	public final List<Intent> outside = new ArrayList<>();
	public final PrintStream out;
	public final Contacts contacts = new Contacts();
	final AtomicInteger busy = new AtomicInteger();
	// AsyncTask.execute() runs the tasks one at a time, in order, on a background thread, as Android does
	final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AsyncTask serial");
		t.setDaemon(true);
		return t;
	});
	int toastsShown = 0, shots = 0;
	Activity last;
	Screen pending;
	File shotDir;

	public Phone(PrintStream out) {
		this.out = out;
		// an installed app is signed
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			busy.incrementAndGet();
			serial.execute(() -> {
				try {
					task.run();
				} finally {
					busy.decrementAndGet();
				}
			});
		});
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	public Phone launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
			throw new IllegalStateException("no launcher activity in the manifest");
		main.setClassName(app, found.get(0).activityInfo.name);
		start(main, -1);
		settle(500);
		return this;
	}

	/** Opens a screen the way the app opens it (an Intent with its extras). */
	public Activity open(Intent intent) {
		start(intent, -1);
		settle(500);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	void start(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName) && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
				outside.add(intent);
				if (requestCode >= 0) {
					pending = new Screen();
					pending.intent = intent;
					pending.requestCode = requestCode;
					pending.caller = top();
				}
				out.println("  (intent for outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "") + ")");
				return;
			}
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("the app starts a missing activity: " + intent.getComponent().getClassName());
		}
		int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		while ((intent.getFlags() & newTask) == newTask && !stack.isEmpty())
			destroy(stack.remove(stack.size() - 1)); // the whole task goes
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).activity.getClass() == cls) {
					while (stack.size() > i)
						destroy(stack.remove(stack.size() - 1));
					break;
				}
			}
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.activity.isFinishing())
			below.controller.pause();
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		s.controller = Robolectric.buildActivity(cls, intent);
		s.activity = s.controller.get();
		last = s.activity;
		stack.add(s);
		out.println("  -> " + cls.getSimpleName());
		s.controller.create().start().postCreate(null).resume();
		awaitBackground();
		s.controller.visible().topActivityResumed(true);
		if (below != null && !below.activity.isFinishing())
			below.controller.stop();
	}

	void destroy(Screen s) {
		try {
			s.controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already paused or stopped: finish the lifecycle from where it stands
			try {
				s.controller.destroy();
			} catch (RuntimeException ignored) {
			}
		}
	}

	final java.util.Map<View, String> pages = new java.util.WeakHashMap<>();

	/** A WebView's page loads (Robolectric's WebView fetches nothing): its client hears the page start and finish. */
	void loadPages() {
		List<View> all = new ArrayList<>();
		if (top() != null)
			collect(top().getWindow().getDecorView(), all);
		for (View v : all) {
			if (!(v instanceof android.webkit.WebView))
				continue;
			android.webkit.WebView web = (android.webkit.WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
			if (url != null && client != null && !url.equals(pages.get(web))) {
				pages.put(web, url);
				client.onPageStarted(web, url, null);
				client.onPageFinished(web, url);
			}
		}
	}

	/** Follows what the app did: started activities and services, finished screens. */
	void follow() {
		loadPages();
		for (int round = 0; round < 50; round++) {
			boolean changed = false;
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				runService(service);
				changed = true;
			}
			Activity top = top() != null ? top() : last;
			// started activities are recorded twice, with and without their request code
			ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
			Intent plain = shadowOf(app).getNextStartedActivity();
			if (next == null && plain != null)
				next = new ShadowActivity.IntentForResult(plain, -1);
			if (next != null) {
				start(next.intent, next.requestCode);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Screen s = stack.get(i);
				if (s.activity.isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					out.println("  <- " + s.activity.getClass().getSimpleName() + " finished");
					destroy(s);
					if (wasTop && !stack.isEmpty()) {
						Screen under = stack.get(stack.size() - 1);
						if (s.requestCode >= 0)
							shadowOf(under.activity).receiveResult(s.intent, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
						if (!under.activity.isFinishing()) {
							try {
								under.controller.restart();
							} catch (RuntimeException e) {
								// it was only paused
							}
							under.controller.resume();
							awaitBackground();
							under.controller.visible().topActivityResumed(true);
						}
					}
					changed = true;
				}
			}
			if (!changed)
				return;
			idle();
		}
	}

	void runService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			out.println("  (service " + cls.getSimpleName() + ")");
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (Exception e) {
			out.println("  (service failed: " + e + ")");
		}
	}

	/**
	 * The phone's UI thread runs after the app's background work of the moment is done, so that
	 * a screen is laid out either before or after a task fills its list, never while it does.
	 */
	void idle() {
		awaitBackground();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void awaitBackground() {
		for (int i = 0; i < 6000 && busy(); i++)
			sleep(5);
	}

	/** Runs the main looper and background work until all is quiet, letting the clock go on by ms. */
	public void settle(long ms) {
		long step = 100;
		long end = SystemClock.uptimeMillis() + ms;
		do {
			int quiet = 0;
			for (int i = 0; i < 3000 && quiet < 3; i++) {
				idle();
				follow();
				if (!busy() && shadowOf(Looper.getMainLooper()).isIdle()) {
					quiet++;
				} else {
					quiet = 0;
				}
				sleep(busy() ? 10 : 5);
			}
			if (SystemClock.uptimeMillis() >= end)
				break;
			awaitBackground();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, end - SystemClock.uptimeMillis())));
		} while (true);
		follow();
	}

	/** Background work of the app still running: its AsyncTasks, serial or on the thread pool. */
	boolean busy() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		return busy.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The top screen's shown dialog (a covered screen's dialogs stay behind it), or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && c == top() && c != null)
				return shown.get(i);
		}
		return null;
	}

	View root() {
		Dialog d = dialog();
		if (d != null)
			return d.getWindow().getDecorView();
		if (top() == null)
			throw new IllegalStateException("no screen is open");
		return top().getWindow().getDecorView();
	}

	int idOf(String name) {
		int id = name.startsWith("android:") ? app.getResources().getIdentifier(name.substring(8), "id", "android")
				: app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id;
	}

	/** A shown view by id name, or null. */
	public View find(String name) {
		int id = idOf(name);
		if (id == 0)
			return null;
		List<View> all = new ArrayList<>();
		collect(root(), all);
		for (View v : all)
			if (v.getId() == id)
				return v;
		for (View v : inRows(all))
			if (v.getId() == id)
				return v;
		return null;
	}

	/** The views inside the rows of the lists among these views (a row's own buttons): looked at after the others. */
	static List<View> inRows(List<View> all) {
		List<View> in = new ArrayList<>();
		for (View v : all)
			if (v instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) v;
				for (int i = 0; i < l.getChildCount(); i++)
					collect(l.getChildAt(i), in);
				// the rows below the shown ones, as the list makes them when scrolled to (as screen() does)
				for (int i = l.getLastVisiblePosition() + 1; l.getAdapter() != null && i < l.getAdapter().getCount() && i < 30; i++)
					collect(l.getAdapter().getView(i, null, (ViewGroup) l), in);
			}
		return in;
	}

	public View view(String name) {
		View v = find(name);
		if (v == null)
			throw new IllegalArgumentException("no shown view with id '" + name + "' on " + where());
		return v;
	}

	String where() {
		return dialog() != null ? "the dialog" : top().getClass().getSimpleName();
	}

	static void collect(View v, List<View> all) {
		// a view laid out with no size can't be seen or touched (e.g. the word of a hidden button)
		if (v.getVisibility() != View.VISIBLE || v.isLaidOut() && v.getWidth() == 0 && v.getHeight() == 0 && !(v instanceof ViewGroup))
			return;
		all.add(v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), all);
		}
	}

	/** Taps a view by id name or by shown text (a dialog's first, then the screen's). */
	public Phone tap(String what) {
		Dialog d = dialog();
		View v = find(what);
		if (v == null && d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			ListView lv = ad.getListView();
			if (lv != null && lv.getAdapter() != null)
				for (int i = 0; i < lv.getAdapter().getCount(); i++)
					if (what.equalsIgnoreCase(String.valueOf(lv.getAdapter().getItem(i)))) {
						shadowOf(ad).clickOnItem(i);
						out.println("tap item '" + what + "'");
						settle(500);
						return this;
					}
		}
		if (v == null)
			v = byText(what);
		if (v == null)
			v = inPopup(what);
		if (v == null && tapLink(what))
			return this;
		if (v == null)
			throw new IllegalArgumentException("nothing called or showing '" + what + "' on " + where());
		View c = v;
		while (c != null && !c.isClickable() && !touchable(c) && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView))
			c = (View) c.getParent();
		if (c != null && !c.isClickable() && !touchable(c))
			c = under(v, c); // nothing around the label takes it: the view under its middle does, as under a finger
		if (touchable(c)) {
			// a view that listens to touches gets a finger: down and up at its middle
			long t = SystemClock.uptimeMillis();
			float x = c.getWidth() / 2f, y = c.getHeight() / 2f;
			c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else if (c != null && c.getParent() instanceof AdapterView && !c.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) c.getParent();
			int pos = list.getPositionForView(c);
			list.performItemClick(c, pos, list.getAdapter().getItemId(pos));
		} else {
			(c != null && c.isClickable() ? c : v).performClick();
		}
		out.println("tap " + what);
		settle(500);
		return this;
	}

	/** What a finger on the middle of this label touches in the window or list row "in": the topmost view there that takes a tap (e.g. the image button the label is drawn over), or "in". */
	static View under(View label, View in) {
		int[] at = new int[2];
		label.getLocationOnScreen(at);
		int x = at[0] + label.getWidth() / 2, y = at[1] + label.getHeight() / 2;
		List<View> all = new ArrayList<>();
		collect(in, all);
		View hit = in;
		for (View v : all) { // in drawing order: the last one there is on top
			v.getLocationOnScreen(at);
			if ((v.isClickable() || touchable(v)) && x >= at[0] && x < at[0] + v.getWidth() && y >= at[1] && y < at[1] + v.getHeight())
				hit = v;
		}
		return hit;
	}

	/** Taps the link showing exactly this text (a ClickableSpan, e.g. a #hashtag) in a shown text, rows included; false when none. */
	boolean tapLink(String text) {
		List<View> all = new ArrayList<>();
		collect(root(), all);
		all.addAll(inRows(all));
		for (View v : all)
			if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
				android.text.Spanned s = (android.text.Spanned) ((TextView) v).getText();
				for (android.text.style.ClickableSpan c : s.getSpans(0, s.length(), android.text.style.ClickableSpan.class))
					if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(text)) {
						c.onClick(v);
						out.println("tap link '" + text + "'");
						settle(500);
						return true;
					}
			}
		return false;
	}

	static boolean touchable(View v) {
		try {
			java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			Object li = info.get(v);
			if (li == null)
				return false;
			java.lang.reflect.Field touch = li.getClass().getDeclaredField("mOnTouchListener");
			touch.setAccessible(true);
			return touch.get(li) != null;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	/** The phone's contacts as its contacts app keeps them, for ContactsContract's authority: contact n (from 1, in the order added) has a name and numbers. */
	public static class Contacts extends ContentProvider {
		final List<List<String>> all = new ArrayList<>();

		/** The uri of the contact of this name, or null. */
		Uri uri(String name) {
			for (int i = 0; i < all.size(); i++)
				if (all.get(i).get(0).equals(name))
					return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, i + 1);
			return null;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/** The phone numbers, a row each, of the contact CONTACT_ID=? (all when not asked), as the app queries them. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA });
			for (int i = 0; i < all.size(); i++)
				for (int n = 1; n < all.get(i).size(); n++)
					if (args == null || args.length == 0 || args[0].equals(String.valueOf(i + 1)))
						c.addRow(new Object[] { i + 1, all.get(i).get(0), all.get(i).get(n) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Adds a contact (a one-word name and its numbers, maybe none) to the phone's contacts; "pick <name>" gives its uri. */
	public Phone contact(String name, String... numbers) {
		List<String> k = new ArrayList<>(List.of(numbers));
		k.add(0, name);
		contacts.all.add(k);
		out.println("contact " + String.join(" ", k) + " (" + contacts.uri(name) + ")");
		return this;
	}

	/** Answers the app's request to another app (gallery, camera, contacts) with a file, a content URI or a contact's name. */
	public Phone pick(String what) {
		if (pending == null)
			throw new IllegalArgumentException("the app asks no other app for anything");
		Uri uri = contacts.uri(what);
		if (uri == null)
			uri = what.contains("://") ? Uri.parse(what) : Uri.fromFile(new File(what).getAbsoluteFile());
		Intent data = new Intent().setData(uri);
		Uri output = pending.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null) {
			// a camera writes its photo where the app asked
			try (java.io.InputStream in = app.getContentResolver().openInputStream(uri); java.io.OutputStream o = app.getContentResolver().openOutputStream(output)) {
				in.transferTo(o);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			data = null;
		}
		Activity caller = pending.caller;
		shadowOf(caller).receiveResult(pending.intent, Activity.RESULT_OK, data);
		pending = null;
		out.println("pick " + what);
		settle(500);
		return this;
	}

	View byText(String text) {
		List<View> all = new ArrayList<>();
		collect(root(), all);
		all.addAll(inRows(all));
		View loose = null, exact = null;
		for (View v : all)
			if (v instanceof TextView) {
				String t = ((TextView) v).getText().toString().trim();
				if (t.equals(text) && v.isClickable())
					return v; // a button before a title of the same text
				if (exact == null && t.equals(text))
					exact = v;
				if (loose == null && t.equalsIgnoreCase(text))
					loose = v;
			}
		return exact != null ? exact : loose;
	}

	public Phone type(String id, String text) {
		View v = id.equals("field") && find(id) == null ? dialogField() : view(id);
		if (!(v instanceof TextView))
			throw new IllegalArgumentException("'" + id + "' is no text field");
		v.requestFocus();
		((TextView) v).setText(text);
		if (v instanceof EditText)
			((EditText) v).setSelection(text.length());
		out.println("type " + id + " '" + text + "'");
		settle(100);
		return this;
	}

	/** The text field of the shown dialog ("type field ..."): the app's dialogs give their one bare EditText no id. */
	View dialogField() {
		List<View> all = new ArrayList<>();
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), all);
		for (View v : all)
			if (v instanceof EditText)
				return v;
		throw new IllegalArgumentException("no dialog with a text field is shown");
	}

	AdapterView<?> list(String id) {
		View v = view(id);
		if (!(v instanceof AdapterView)) {
			try {
				v = (View) v.getClass().getMethod("getRefreshableView").invoke(v);
			} catch (Exception e) {
				throw new IllegalArgumentException("'" + id + "' is no list");
			}
		}
		return (AdapterView<?>) v;
	}

	/** Taps row n (from 0) of a list or grid. */
	public Phone row(String id, int n) {
		AdapterView<?> list = list(id);
		Adapter a = list.getAdapter();
		if (a == null || n >= a.getCount())
			throw new IllegalArgumentException("'" + id + "' has no row " + n + " (" + (a == null ? 0 : a.getCount()) + " rows)");
		View row = null;
		if (n >= list.getFirstVisiblePosition() && n <= list.getLastVisiblePosition())
			row = list.getChildAt(n - list.getFirstVisiblePosition());
		if (row == null)
			row = a.getView(n, null, list);
		// a row that listens to clicks itself takes the tap (the list's item listener never hears it)
		if (touchListener(row) != null)
			finger(touchListener(row), 0); // a row that listens to touches gets a finger
		else if (row.hasOnClickListeners())
			row.performClick();
		else if (list.getOnItemClickListener() == null && ownListener(row) != null)
			ownListener(row).performClick(); // no item listener: the row's first view that listens takes it
		else
			list.performItemClick(row, n, a.getItemId(n));
		out.println("row " + id + " " + n);
		settle(500);
		return this;
	}

	/** Taps the view of id name "inner" in row n (from 0) of a list ("row lView 3 likeCountLay"). */
	public Phone row(String id, int n, String inner) {
		AdapterView<?> list = list(id);
		Adapter a = list.getAdapter();
		if (a == null || n >= a.getCount())
			throw new IllegalArgumentException("'" + id + "' has no row " + n + " (" + (a == null ? 0 : a.getCount()) + " rows)");
		View row = n >= list.getFirstVisiblePosition() && n <= list.getLastVisiblePosition() ? list.getChildAt(n - list.getFirstVisiblePosition()) : null;
		View v = (row != null ? row : a.getView(n, null, list)).findViewById(idOf(inner));
		if (v == null || idOf(inner) == 0)
			throw new IllegalArgumentException("row " + n + " of '" + id + "' has no view '" + inner + "'");
		v.performClick();
		out.println("row " + id + " " + n + " " + inner);
		settle(500);
		return this;
	}

	/** The first shown view in a row that has a click listener, or null. */
	static View ownListener(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ownListener(((ViewGroup) v).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}

	/** The first view of a row that listens to touches (e.g. a row that opens on a touch and shows a button on a swipe), or null. */
	static View touchListener(View v) {
		if (touchable(v))
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View l = touchListener(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** A finger down at the middle of the view, moved by dx, lifted. */
	static void finger(View c, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = c.getWidth() / 2f, y = c.getHeight() / 2f;
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0)
			c.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/** A finger pulling a list down from its top and letting it go (pull to refresh). */
	public Phone pull(String id) {
		View v = view(id);
		AdapterView<?> list = list(id);
		// the finger first goes back to the top of the list
		for (int i = 0; list instanceof AbsListView && list.getHeight() > 0 && i < list.getCount()
				&& (list.getFirstVisiblePosition() > 0 || list.getChildCount() > 0 && list.getChildAt(0).getTop() < 0); i++)
			((AbsListView) list).scrollListBy(-list.getHeight());
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, h = Math.max(300, v.getHeight());
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 1 + h * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 1 + h, 0));
		out.println("pull " + id);
		settle(500);
		return this;
	}

	/** A finger swiping row n (from 0) of a list to the left (e.g. to show a row's remove button). */
	public Phone swipe(String id, int n) {
		AdapterView<?> list = list(id);
		if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition())
			throw new IllegalArgumentException("row " + n + " of '" + id + "' is not shown");
		View listener = touchListener(list.getChildAt(n - list.getFirstVisiblePosition()));
		if (listener == null)
			throw new IllegalArgumentException("row " + n + " of '" + id + "' does not listen to a finger");
		finger(listener, -Math.max(100, listener.getWidth() / 2f));
		out.println("swipe " + id + " " + n);
		settle(500);
		return this;
	}

	/** A finger swiping a pager to its next page (the app's page listener hears it). */
	public Phone swipe(String id) {
		View v = view(id);
		if (!(v instanceof android.support.v4.view.ViewPager))
			throw new IllegalArgumentException("'" + id + "' is no pager (swipe <id-name> <n> swipes a list's row)");
		android.support.v4.view.ViewPager p = (android.support.v4.view.ViewPager) v;
		p.setCurrentItem(p.getCurrentItem() + 1, false);
		out.println("swipe " + id + " (page " + (p.getCurrentItem() + 1) + " of " + (p.getAdapter() == null ? 0 : p.getAdapter().getCount()) + ")");
		settle(500);
		return this;
	}

	int fullHeight;

	/** Opens or closes the soft keyboard: it covers the lower 2/5 of the display, which apps see in their window's visible frame. */
	public Phone keyboard() {
		android.view.Display display = org.robolectric.shadows.ShadowDisplay.getDefaultDisplay();
		if (fullHeight == 0) {
			fullHeight = display.getHeight();
			shadowOf(display).setHeight(fullHeight * 3 / 5);
		} else {
			shadowOf(display).setHeight(fullHeight);
			fullHeight = 0;
		}
		if (top() != null)
			top().getWindow().getDecorView().requestLayout();
		out.println("keyboard " + (fullHeight != 0 ? "open" : "closed"));
		settle(500);
		return this;
	}

	/** The popup windows shown (e.g. an emoji keyboard). */
	List<View> popups() {
		List<View> found = new ArrayList<>();
		android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
			if (v.getClass().getName().endsWith("PopupDecorView") && v.isAttachedToWindow())
				found.add(v);
		return found;
	}

	/** A view showing the text in a popup window, cells of its grids and lists included, or null. */
	View inPopup(String text) {
		List<View> todo = new ArrayList<>(popups());
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
				return v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					todo.add(((ViewGroup) v).getChildAt(i));
		}
		return null;
	}

	/** Scrolls a list to its end, as a finger does to load the next page. */
	public Phone scroll(String id) {
		AdapterView<?> list = list(id);
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		if (list instanceof AbsListView) {
			AbsListView l = (AbsListView) list;
			l.setSelection(Math.max(0, count - 1));
			l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
			idle();
			// a last row the selection can't reach (PullToRefresh's footer): the finger goes on to it
			for (int i = 0; i < count && l.getLastVisiblePosition() < count - 1 && l.getHeight() > 0; i++)
				l.scrollListBy(l.getHeight());
			try {
				java.lang.reflect.Method m = AbsListView.class.getDeclaredMethod("invokeOnItemScrollListener");
				m.setAccessible(true);
				m.invoke(l);
				// the finger lifts: the scroll state goes back to idle (PullToRefresh's last-item listener waits for it)
				java.lang.reflect.Method state = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
				state.setAccessible(true);
				state.invoke(l, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				state.invoke(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		out.println("scroll " + id);
		settle(500);
		return this;
	}

	public Phone back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
			out.println("back (dialog)");
		} else {
			top().onBackPressed();
			out.println("back");
		}
		settle(500);
		return this;
	}

	/** Grants the permissions the app asks for and answers its request. */
	public Phone grant() {
		Activity top = top();
		ShadowActivity.PermissionsRequest req = top == null ? null : shadowOf(top).getLastRequestedPermission();
		String[] perms = req != null ? req.requestedPermissions
				: new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA };
		shadowOf(app).grantPermissions(perms);
		if (req != null) {
			int[] granted = new int[perms.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			top.onRequestPermissionsResult(req.requestCode, perms, granted);
		}
		out.println("grant " + String.join(",", perms));
		settle(500);
		return this;
	}

	/** Refuses the permissions the app asks for and answers its request. */
	public Phone deny() {
		Activity top = top();
		ShadowActivity.PermissionsRequest req = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (req == null)
			throw new IllegalArgumentException("the app asks for no permission");
		int[] denied = new int[req.requestedPermissions.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
		out.println("deny " + String.join(",", req.requestedPermissions));
		settle(500);
		return this;
	}

	/** The phone's Facebook or Google account, which the sign-in stand-ins give to the app (Facebook: no profile link). */
	public Phone account(String provider, String id, String email, String givenName, String name) {
		if (provider.equals("facebook"))
			com.facebook.FacebookSdk.setPhoneAccount(id, name, givenName, email, null);
		else if (provider.equals("google"))
			com.google.android.gms.auth.api.signin.internal.SignInHubActivity.setPhoneAccount(id, name, givenName, email);
		else
			throw new IllegalArgumentException("account facebook|google <id> <email> <given name> <name>");
		out.println("account " + provider + " " + id + " " + email + " " + givenName + " " + name);
		return this;
	}

	public Phone location(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, l);
			shadowOf(lm).simulateLocation(l);
		}
		out.println("location " + lat + " " + lng);
		settle(500);
		return this;
	}

	/** Texts shown on the screen (and its dialog), one line each: "[id] text". */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		sb.append("== ").append(top == null ? "(no screen is shown: the app is closed)" : top.getClass().getSimpleName()).append('\n');
		if (top != null)
			describe(top.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null) {
			sb.append("== dialog\n");
			describe(d.getWindow().getDecorView(), sb);
			if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
				Adapter a = ((AlertDialog) d).getListView().getAdapter();
				for (int i = 0; a != null && i < a.getCount(); i++)
					sb.append("  item: ").append(a.getItem(i)).append('\n');
			}
		}
		for (View p : popups()) {
			sb.append("== popup\n");
			describe(p, sb);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++)
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast() != null && toastsShown == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : "(toast)").append('\n');
		return sb.toString();
	}

	void describe(View root, StringBuilder sb) {
		List<View> all = new ArrayList<>();
		collect(root, all);
		for (View v : all) {
			String id = v.getId() > 0 ? name(v.getId()) : null;
			if (v instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) v;
				int n = l.getAdapter() == null ? 0 : l.getAdapter().getCount();
				sb.append("  list ").append(id != null ? "[" + id + "] " : "").append(n).append(" rows\n");
				for (int i = 0; i < n && i < 30; i++) {
					View row = i >= l.getFirstVisiblePosition() && i <= l.getLastVisiblePosition() ? l.getChildAt(i - l.getFirstVisiblePosition()) : null;
					if (row == null)
						row = l.getAdapter().getView(i, null, (ViewGroup) l);
					List<View> cells = new ArrayList<>();
					collect(row, cells);
					StringBuilder r = new StringBuilder();
					for (View c : cells)
						if (c instanceof TextView && ((TextView) c).getText().length() > 0)
							r.append(r.length() > 0 ? " | " : "").append(((TextView) c).getText());
					sb.append("    ").append(i).append(": ").append(r).append('\n');
				}
			} else if (v instanceof TextView) {
				TextView t = (TextView) v;
				String text = t.getText().toString();
				if (text.isEmpty() && t.getHint() != null)
					text = "(hint: " + t.getHint() + ")";
				if (!text.isEmpty() || id != null)
					sb.append("  ").append(id != null ? "[" + id + "] " : "").append(text.replace('\n', ' ')).append('\n');
			} else if (v instanceof android.webkit.WebView) {
				sb.append("  ").append(id != null ? "[" + id + "] " : "").append("(page ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append(")\n");
			} else if (v instanceof ImageView && id != null) {
				sb.append("  [").append(id).append("] (image)\n");
			}
		}
	}

	String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Prints the screen and saves a PNG screenshot. */
	public Phone show() {
		out.print(screen());
		if (shotDir != null && top() != null) {
			View v = top().getWindow().getDecorView();
			int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.draw(c);
			Dialog d = dialog();
			if (d != null) {
				View dv = d.getWindow().getDecorView();
				c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
				dv.draw(c);
			}
			File f = new File(shotDir, String.format("%03d-%s.png", ++shots, top().getClass().getSimpleName()));
			try (FileOutputStream o = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			out.println("screenshot " + f.getPath());
		}
		return this;
	}

	/** Runs one command line; returns false at "quit". */
	public boolean run(String line) {
		String[] w = line.trim().split("\\s+", 3);
		if (w[0].isEmpty() || w[0].startsWith("#"))
			return true;
		switch (w[0]) {
		case "tap":
			tap(line.trim().substring(4).trim());
			break;
		case "type":
			type(w[1], w.length > 2 ? w[2] : "");
			break;
		case "row":
			if (w[2].trim().contains(" "))
				row(w[1], Integer.parseInt(w[2].trim().split("\\s+")[0]), w[2].trim().split("\\s+")[1]);
			else
				row(w[1], Integer.parseInt(w[2]));
			break;
		case "pull":
			pull(w[1]);
			break;
		case "scroll":
			scroll(w[1]);
			break;
		case "pick":
			pick(w[1]);
			break;
		case "back":
			back();
			break;
		case "wait":
			settle(w.length > 1 ? Long.parseLong(w[1]) : 3000);
			out.println("wait");
			break;
		case "grant":
			grant();
			break;
		case "location":
			location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			break;
		case "deny":
			deny();
			break;
		case "swipe":
			if (w.length > 2)
				swipe(w[1], Integer.parseInt(w[2]));
			else
				swipe(w[1]);
			break;
		case "contact": {
			String[] a = line.trim().split("\\s+");
			if (a.length < 2)
				throw new IllegalArgumentException("contact <name> [<number>...]");
			contact(a[1], java.util.Arrays.copyOfRange(a, 2, a.length));
			break;
		}
		case "keyboard":
			keyboard();
			break;
		case "account": {
			String[] a = line.trim().split("\\s+", 6);
			if (a.length < 6)
				throw new IllegalArgumentException("account facebook|google <id> <email> <given name> <name>");
			account(a[1], a[2], a[3], a[4], a[5]);
			break;
		}
		case "show":
			show();
			break;
		case "quit":
			return false;
		default:
			throw new IllegalArgumentException("unknown command '" + w[0] + "' (tap, type, row, swipe, scroll, pull, pick, contact, back, wait, grant, deny, location, account, keyboard, show, quit)");
		}
		return true;
	}
}
