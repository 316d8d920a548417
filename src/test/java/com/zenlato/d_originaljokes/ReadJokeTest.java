/*
 * Tests what ViewJokeActivity shows and how it moves: the joke's text, author, tags, ratings and
 * comments; swiping through the list of ids it was opened with; the random joke menu; Back routed
 * by the activityId extra; search results with their paging; and the daily alarm's notification.
 * swipe drives raw touch events through the activity, and firstComment reads the first row of the
 * comment layout. Most tests end with settle so that pending work finishes before the next test.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

/** J6 reading a joke, J20 search and J22 the joke of the day. */
public class ReadJokeTest extends AppTest {

	/** A quick horizontal swipe over the joke: leftwards for the next one, rightwards for the previous. */
	static void swipe(ViewJokeActivity activity, boolean toNext) {
		// The swipe crosses 280 pixels at a fixed y of 200 in 40 ms, as down, a move at the
		// midpoint and up. Idling the main looper lets the screen change before the test reads it.
		float from = toNext ? 300 : 20, to = toNext ? 20 : 300;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String firstComment(ViewJokeActivity activity, int id) {
		LinearLayout comments = (LinearLayout) activity.findViewById(R.id.commentLayout);
		// Only the first child is read. With no comments that row holds emptyOrText instead of a
		// comment.
		return ((TextView) comments.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void aJokeShowsItsTextAuthorTagsRatingsAndCommentsAndSwipesThroughItsList() {
		MainActivity main = firstStart();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(null, 1, 0);
		ViewJokeActivity joke = next(ViewJokeActivity.class);
		ArrayList<String> ids = joke.getIntent().getStringArrayListExtra("ids");
		String rosa = ask("registerFbUser?username=RosaXYFB&password=77&email=rosa@example.com");
		// Rosa's comment is added after the joke has opened. It can only show up once a swipe
		// loads the comments of ids.get(1), the joke a swipe to the next reaches.
		ask("commentJoke?current_user_id=" + rosa + "&joke_id=" + ids.get(1) + "&comment=Ha!");

		assertEquals(stored("107", "joke"), text(joke, R.id.viewJoke));
		assertEquals("by: Juan", text(joke, R.id.viewAuthor));
		assertEquals("Pinoy,Family", text(joke, R.id.viewTagContents));
		// The two shares, 91% and 9%, add up to 100.
		assertEquals("Pwede: 91%", text(joke, R.id.pwedeText));
		assertEquals("Corny: 9%", text(joke, R.id.cornyText));
		waitFor("the comments", () -> firstComment(joke, R.id.emptyOrText).equals("No comments yet."));
		assertTrue(asked("viewJokeLogs").get(0).contains("joke_id=107"));
		assertTrue(asked("viewCommentsOfJoke").get(0).contains("joke_id=107"));

		// Joke 107 is first in ids, so swiping back from it only shows a toast.
		swipe(joke, false);
		assertEquals("This is the first item!", toast());
		swipe(joke, true);
		assertEquals(stored(ids.get(1), "joke"), text(joke, R.id.viewJoke));
		waitFor("the comment", () -> firstComment(joke, R.id.commentText).equals("Ha!"));
		assertEquals("Rosa", firstComment(joke, R.id.commentAuthor));
		swipe(joke, false);
		assertEquals(stored("107", "joke"), text(joke, R.id.viewJoke));
		settle();
	}

	@Test
	public void theRandomJokeItemShowsAStoredJoke() {
		firstStart();
		ViewJokeActivity joke = launch(ViewJokeActivity.class, new Intent().putExtra("id", "107").putExtra("activityId", "0"));
		settle();

		shadowOf(joke).clickMenuItem(R.id.menu_random_joke);
		String shown = text(joke, R.id.viewJoke);
		// sqlEscapeString quotes the shown text, so an apostrophe in the joke cannot break the
		// query. The joke found must now be marked as read.
		Cursor cursor = db.executeSQL("SELECT id FROM jokes WHERE joke=" + android.database.DatabaseUtils.sqlEscapeString(shown));
		assertTrue(cursor.moveToFirst());
		assertEquals("1", stored(cursor.getString(0), "is_read"));
		cursor.close();
		settle();
	}

	@Test
	public void backReturnsToTheScreenThatItsActivityIdNames() {
		firstStart();
		// Each row gives an activityId, the activity Back must start, the extra to check and its
		// expected value. One intent carries catname, catid and query, so every case has the
		// extras its target needs.
		Object[][] cases = {
				{ "0", MainActivity.class, "id", "0" },
				{ "1", SubMainActivity.class, "id", "0" },
				{ "3", CategoryListActivity.class, "catname", "Office" },
				{ "4", SearchActivity.class, "query", "knock" },
				{ "5", ProfFaveJokesFragmentActivity.class, "id", "1" } };
		for (Object[] each : cases) {
			ViewJokeActivity joke = launch(ViewJokeActivity.class, new Intent().putExtra("id", "107")
					.putExtra("activityId", (String) each[0]).putExtra("catname", "Office").putExtra("catid", "3")
					.putExtra("query", "knock"));
			settle();
			joke.onBackPressed();
			// The cast is needed because the table holds plain Objects.
			@SuppressWarnings("unchecked")
			Intent back = started((Class<android.app.Activity>) each[1]);
			assertEquals(each[3], back.getStringExtra((String) each[2]));
			assertTrue(joke.isFinishing());
		}
		// from a list of one's own jokes, Back just closes the joke
		ViewJokeActivity joke = launch(ViewJokeActivity.class, new Intent().putExtra("id", "107").putExtra("activityId", "2"));
		settle();
		joke.onBackPressed();
		assertTrue(joke.isFinishing());
		// getNextStartedActivity returning null shows that activityId "2" started nothing.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void searchListsTheStoredJokesWithTheWordAndATapOpensThatResult() {
		MainActivity main = firstStart();
		shadowOf(main).clickMenuItem(R.id.menu_search);
		AlertDialog dialog = alert();
		((EditText) shadowOf(dialog).getView()).setText("knock");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		SearchActivity search = next(SearchActivity.class);
		ListView list = (ListView) search.findViewById(android.R.id.list);

		assertEquals("SEARCH: knock", text(search, R.id.titleBarText));
		// The expected results are the stored jokes containing "knock", highest rating first.
		// SQLite's LIKE ignores ASCII case.
		Cursor cursor = db.executeSQL("SELECT joke FROM jokes WHERE joke LIKE '%knock%' ORDER BY rating DESC");
		ArrayList<String> expected = new ArrayList<String>();
		while (cursor.moveToNext()) {
			expected.add(cursor.getString(0));
		}
		cursor.close();
		assertEquals(expected, listed(list));

		list.performItemClick(null, 1, 0);
		Intent opened = started(ViewJokeActivity.class);
		// The search passes activityId "4", the query and the tapped position. The joke screen can
		// then swipe on through the same results, here from position 1 to 2.
		assertEquals("4", opened.getStringExtra("activityId"));
		assertEquals("knock", opened.getStringExtra("query"));
		assertEquals(1, opened.getIntExtra("position", -1));
		ViewJokeActivity joke = launch(ViewJokeActivity.class, opened);
		assertEquals(expected.get(1), text(joke, R.id.viewJoke));
		swipe(joke, true);
		assertEquals(expected.get(2), text(joke, R.id.viewJoke));
		settle();
	}

	@Test
	public void aSearchThatMatchesNothingSaysSo() {
		firstStart();
		launch(SearchActivity.class, new Intent().putExtra("query", "xylophone"));
		assertEquals("No result found.", toast());
	}

	@Test
	public void scrollingPastFiftyResultsAsksTheServerForMore() {
		// 51 matching jokes exist, but only the first 50 results are stored, so the 51st must come
		// from the server.
		submitJokes(51, "1", "1", "Lucky");
		db.insertJokes(ask("searchJokes?current_user_id=0&search=lucky&start=0&limit=50"));
		SearchActivity search = launch(SearchActivity.class, new Intent().putExtra("query", "lucky"));
		ListView list = (ListView) search.findViewById(android.R.id.list);
		assertEquals(50, listed(list).size());

		list.setSelection(49);
		waitFor("the 51st result", () -> listed(list).size() == 51);
		assertTrue(list.getFirstVisiblePosition() > 0); // the list stays where it was scrolled to
		String query = asked("searchJokes").get(1);
		// The second searchJokes request keeps the word and starts at 51.
		assertTrue(query, query.contains("search=lucky") && query.contains("start=51"));
	}

	@Test
	public void theDailyAlarmPostsTheStartOfAStoredJokeThatOpensIt() throws Exception {
		firstStart();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sending the next scheduled alarm's PendingIntent fires the daily trigger directly.
		// Idling the main looper lets the notification be posted.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Read your joke for the day...", shadowOf(notification).getContentTitle());
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		// The last of the saved intents is the one that opens the joke.
		Intent open = intents[intents.length - 1];
		String text = stored(open.getStringExtra("id"), "joke");
		// The text is the joke's first 30 characters followed by "...".
		assertEquals(text.substring(0, 30) + "...", shadowOf(notification).getContentText());

		ViewJokeActivity joke = launch(ViewJokeActivity.class, open);
		assertEquals(text, text(joke, R.id.viewJoke));
		// activityId "0" makes Back return to MainActivity, as in the Back table.
		assertEquals("0", open.getStringExtra("activityId"));
		settle();
	}
}
