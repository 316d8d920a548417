/*
 * Shared base of the app's Robolectric tests. One JokesServer starts when the class loads, and its
 * base URL is put into the jokes.baseUrl system property before any test runs. Each test then
 * resets the server, the Facebook account, Request.FEED and the static page limits in startFresh.
 * The helpers below drive the UI on the main looper and poll for asynchronous results, because the
 * app's HTTP replies come from other threads. waitFor is the usual way to synchronise, and settle
 * is a fixed half-second drain.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.fragments.FavoritesFragment;
import com.zenlato.d_originaljokes.fragments.MostRecentFragment;
import com.zenlato.d_originaljokes.fragments.MyJokesFragment;
import com.zenlato.d_originaljokes.fragments.TopJokesFragment;

import jokesws.JokesServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the replacement of the jokes web service runs on 127.0.0.1 and the app
 * is pointed at it; each test starts from its seed data, an empty database and nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Static, so that one server serves every test class and every test.
	 */
	static final JokesServer SERVER = startServer();

	Application app;
	/**
	 * A helper on the test's application, used by assertions to read what the screens stored.
	 */
	DatabaseHelper db;

	private static JokesServer startServer() {
		try {
			// Port 0 lets the system pick a free port, which baseUrl then reports.
			JokesServer server = JokesServer.start(0);
			System.setProperty("jokes.baseUrl", server.baseUrl());
			return server;
		} catch (IOException e) {
			// A server that cannot start fails class initialisation, and with it every test.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startFresh() throws IOException {
		// Puts the server back to its seed data, so one test's writes don't carry into the next.
		SERVER.reset();
		app = RuntimeEnvironment.getApplication();
		// the connectivity check reads the context of the first instance: this test's application
		new JokeQuoteAsyncHttpClient(app);
		db = new DatabaseHelper(app);
		// No account: a Facebook sign-in fails unless the test sets one.
		Session.setAccount(null);
		// Static state survives between tests in one JVM, so the feed and the limits below are set
		// back to their starting values: 30 rows per list, 50 for search.
		Request.FEED.clear();
		TopJokesFragment.limitDB = 30;
		MostRecentFragment.limitDB = 30;
		FavoritesFragment.limitDB = 30;
		MyJokesFragment.limitDB = 30;
		SearchActivity.limitDB = 50;
	}

	/** The phone's connectivity, which a test takes offline with setActiveNetworkInfo(null). */
	ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Has the server take new jokes of a user in a category, titled title, reading "<title> joke number <n>". */
	static void submitJokes(int count, String userId, String categoryId, String title) {
		// Jokes are numbered from 1; for example, count 2 with title Memo gives "Memo joke number
		// 1" and "Memo joke number 2". The title goes into the URL unencoded, so it must need no
		// escaping.
		for (int i = 1; i <= count; i++) {
			ask("submitJoke?current_user_id=" + userId + "&cat_ids=" + categoryId + "&title=" + title + "&joke=" + title
					+ "%20joke%20number%20" + i);
		}
	}

	/** Runs the main looper, with short sleeps for the server's replies, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 20 seconds of wall time; the looper's clock is separate.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the paused main looper by 20 ms, running posted callbacks such as HTTP
			// replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition met on the last pass still succeeds.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// A real sleep gives the server and the client's background threads time to answer.
			sleep(20);
		}
	}

	/** Runs the main looper for half a second, for requests in flight. */
	static void settle() {
		// 25 rounds of 20 ms of looper time plus 20 ms of real sleep, about half a second of each.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible, so its views and
		// fragments exist when it returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent nextStarted(String what) {
		// A one-element array lets the lambda hand out the intent it found.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call consumes one start,
		// in order.
		waitFor(what, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next activity that the app starts, and checks that it is of the given class. */
	Intent started(Class<? extends Activity> type) {
		Intent next = nextStarted(type.getSimpleName());
		// Compares the full class name, so an intent for a different screen fails the test instead
		// of being skipped.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits for the next activity that the app starts, and checks its action. */
	Intent started(String action) {
		Intent next = nextStarted(action);
		assertEquals(action, next.getAction());
		return next;
	}

	/** Launches the next activity that the app starts, from the intent the app built. */
	<T extends Activity> T next(Class<T> type) {
		return launch(type, started(type));
	}

	/** The first start: SplashActivity stores the feeds and the categories, then opens MainActivity. */
	MainActivity firstStart() {
		// ACTION_MAIN launches the splash as the launcher would.
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return next(MainActivity.class);
	}

	/** Signs in through ProfileActivity, and waits for the MainActivity it opens. */
	void signIn(String email, String password) {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		type(profile, R.id.loginUsername, email);
		type(profile, R.id.loginPassword, password);
		click(profile, R.id.loginButton);
		// Waits for, and so consumes, the MainActivity start that a successful sign-in makes.
		started(MainActivity.class);
	}

	/** Signs in with the Facebook stand-in's account, through ProfileActivity and FBConnectActivity. */
	void signInWithFacebook(String id, String name, String email) {
		// The Facebook session opens with this user, whose id, name and email the Graph request
		// returns.
		Session.setAccount(new GraphUser(id, name, email));
		click(launch(ProfileActivity.class, new Intent()), R.id.facebookLoginButton);
		next(FBConnectActivity.class);
		started(MainActivity.class);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	static void click(View view) {
		// Fails the test when the view has no click listener, since performClick then returns
		// false.
		assertTrue(view.performClick());
		// Runs what the click posted to the main looper, but not replies still on their way from
		// the server.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Toasts are not cleared between steps of a test, so this returns the newest one shown so
		// far.
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog, as the user does. */
	static void press(AlertDialog dialog, int which) {
		// Fails when the button has no listener.
		assertTrue(dialog.getButton(which).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The joke texts that a list of list_jokesfeed rows shows, headers left out. */
	static List<String> listed(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// A list with header or footer rows wraps its adapter; unwrapping leaves those rows
			// out of the count.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> jokes = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			jokes.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.jokeContent)).getText().toString());
		}
		return jokes;
	}

	/** A slow pull down from the top of a pull-to-refresh list, as the user's finger does it. */
	static void pullToRefresh(View view) {
		// All events share one down time. Each move comes 10 ms and 10 px after the last, from y
		// 10 to 600, so the drag is slow and long enough to count as a pull.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 610, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Scrolls a list to its last row. */
	static void scrollToEnd(ListView list) {
		// With the header at 0 and the footer last, count - 2 is the last joke; for example, 32
		// rows holding 30 jokes selects row 30.
		list.setSelection(list.getCount() - 2); // the pull-to-refresh footer can't be selected
	}

	/** The queries of the requests that the server got for an endpoint. */
	static List<String> asked(String endpoint) {
		List<String> queries = new ArrayList<String>();
		// Copied first, because the server thread may append while this loops.
		for (String request : new ArrayList<String>(SERVER.asked)) {
			// Matching on the endpoint plus "?" keeps "login" from matching "POST login" entries.
			// For example, "jokesFeedTab?start=31&limit=60" yields "start=31&limit=60".
			if (request.startsWith(endpoint + "?")) {
				queries.add(request.substring(endpoint.length() + 1));
			}
		}
		return queries;
	}

	/** A column of a stored joke. */
	String stored(String id, String column) {
		// The id is put into the SQL as given, so it must be a plain numeric id such as "107" that
		// has a stored row.
		Cursor cursor = db.executeSQL("SELECT " + column + " FROM jokes WHERE id=" + id);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/** Asks the server directly, as a test's own client. */
	static String ask(String endpointAndQuery) {
		try (InputStream in = new URL(SERVER.baseUrl() + endpointAndQuery).openStream()) {
			// The whole reply, decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One string field of each object of a JSON array. */
	static List<String> field(String json, String name) {
		List<String> values = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				values.add(array.getJSONObject(i).getString(name));
			}
		} catch (Exception e) {
			// The JSON goes into the message, so a failing test shows what it could not read.
			throw new IllegalStateException(json, e);
		}
		return values;
	}
}
