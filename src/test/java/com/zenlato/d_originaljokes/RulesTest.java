/*
 * Pins down rules the listing screens depend on, driving the database, adapters, fragments and
 * helpers directly with only the jokes each test stores. The rules are Top Jokes order, category
 * matching by tag name, when paging asks the server, tag merging on repeated inserts, clearing of
 * recycled rows, the single progress dialog, a reply outliving garbage collection, and the email
 * pattern. store puts chosen jokes into the database, and text reads a joke's text from the server
 * for comparison.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.adapter.JokesListAdapter;
import com.zenlato.d_originaljokes.fragments.MostRecentFragment;
import com.zenlato.d_originaljokes.fragments.TopJokesFragment;
import com.zenlato.d_originaljokes.interfaces.Joke;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules that the listing jobs rest on: the order, the tag match, the paging limits and the email check. */
public class RulesTest extends AppTest {

	/**
	 * Each joke is fetched and stored on its own, so a test controls exactly which jokes the
	 * database holds.
	 */
	void store(String... ids) {
		for (String id : ids) {
			db.insertJokes(ask("viewSingleJoke?current_user_id=0&joke_id=" + id));
		}
	}

	String text(String id) {
		return field(ask("viewSingleJoke?current_user_id=0&joke_id=" + id), "joke").get(0);
	}

	@Test
	public void topJokesListUnreadJokesFirstEachByRating() {
		// Unread jokes come first: 104 at 80%, then 116 at 38%. Joke 101 has the top rating but is
		// marked read, so it comes last.
		store("116", "101", "104"); // 38%, 90%, 80%
		db.updateIsRead("101");
		MainActivity main = launch(MainActivity.class, new Intent().putExtra("id", "0"));

		assertEquals(Arrays.asList(text("104"), text("116"), text("101")), listed((ListView) main.findViewById(android.R.id.list)));
	}

	@Test
	public void aCategoryListsTheStoredJokesWhoseTagsHoldItsName() {
		db.insertCategoriesJSON(ask("categoryListing?start=0&limit=30"));
		store("101", "106", "107"); // Pinoy; Family; Pinoy and Family
		CategoryListActivity family = launch(CategoryListActivity.class,
				new Intent().putExtra("catid", "6").putExtra("catname", "Family"));
		ListView list = (ListView) family.findViewById(android.R.id.list);

		waitFor("the count", () -> db.getCurrentCatCount("6") == 9);
		waitFor("the family jokes", () -> listed(list).size() == 9); // two stored, the rest paged in
		assertTrue(listed(list).containsAll(Arrays.asList(text("106"), text("107"))));
		// Joke 101 is stored but tagged only Pinoy, so the Family list must leave it out.
		assertFalse(listed(list).contains(text("101")));
	}

	@Test
	public void topJokesPageOnlyWhileJokesAreMissingAndOfflineOnlyFromThePhone() {
		// All 40 jokes are stored before the requests are cleared. Every jokesFeedTab request
		// counted afterwards therefore comes from the screens.
		db.insertJokes(ask("jokesFeedTab?current_user_id=0&start=0&limit=40"));
		SERVER.asked.clear();
		ConnectivityManager connectivity = connectivity();
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		shadowOf(connectivity).setActiveNetworkInfo(null);
		ListView offline = (ListView) launch(MainActivity.class, new Intent()).findViewById(android.R.id.list);
		scrollToEnd(offline); // 30 of the 40 stored are listed: the rest comes from the phone
		waitFor("the stored page", () -> listed(offline).size() == 40);
		scrollToEnd(offline);
		settle();
		// The second scroll offline finds nothing more on the phone. It must show the toast
		// without sending any feed request.
		assertEquals("No connection found...", toast());
		assertTrue(asked("jokesFeedTab").isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// limitDB is static and outlives each MainActivity, so it is set to 30 before the online
		// launch.
		TopJokesFragment.limitDB = 30;
		ListView list = (ListView) launch(MainActivity.class, new Intent()).findViewById(android.R.id.list);
		scrollToEnd(list);
		waitFor("the next page", () -> listed(list).size() == 40);
		scrollToEnd(list); // all 40 counted jokes are listed: nothing more is asked
		settle();
		// Exactly one request is allowed, for the page after the first 30.
		assertEquals(1, asked("jokesFeedTab").size());
	}

	@Test
	public void aPageIsAskedOnceWhileTheScrollCallbackRepeatsAtTheEnd() {
		MainActivity main = firstStart();
		SubMainActivity recent = launch(SubMainActivity.class, new Intent().putExtra("id", "0"));
		AbsListView.OnScrollListener[] screens = {
				(TopJokesFragment) main.getSupportFragmentManager().findFragmentById(R.id.top_jokes),
				(MostRecentFragment) recent.getSupportFragmentManager().findFragmentById(R.id.most_recent) };
		ListView[] lists = { (ListView) main.findViewById(android.R.id.list), (ListView) recent.findViewById(android.R.id.list) };
		String[] feeds = { "jokesFeedTab", "newJokesFeedTab" };
		for (int i = 0; i < 2; i++) {
			int asks = asked(feeds[i]).size(), rows = lists[i].getCount();
			// First visible row rows-5 with 5 visible out of rows means the last row is on screen.
			// A second call before settle repeats the callback while the page is still on its way,
			// and only one request may result.
			screens[i].onScroll(lists[i], rows - 5, 5, rows);
			screens[i].onScroll(lists[i], rows - 5, 5, rows); // before the answer
			settle();
			assertEquals(feeds[i], asks + 1, asked(feeds[i]).size());
		}
	}

	@Test
	public void aStoredJokeKeepsEachCategoryTagAndTakesOnNewOnes() throws JSONException {
		JSONArray joke = new JSONArray(ask("viewSingleJoke?current_user_id=0&joke_id=107"));
		db.insertJokesJSONSearch(joke.toString()); // stored without tags
		// Each insertJokes with a category adds that name to the tags once, in order of arrival.
		// Pinoy gives "Pinoy", Family gives "Pinoy,Family", and a repeated Pinoy changes nothing.
		joke.getJSONObject(0).put("category", "Pinoy");
		db.insertJokes(joke.toString());
		assertEquals("Pinoy", stored("107", "tags"));
		joke.getJSONObject(0).put("category", "Family");
		db.insertJokes(joke.toString());
		assertEquals("Pinoy,Family", stored("107", "tags"));
		joke.getJSONObject(0).put("category", "Pinoy");
		db.insertJokes(joke.toString());
		assertEquals("Pinoy,Family", stored("107", "tags"));
	}

	@Test
	public void aRecycledRowShowsNoRatingOfTheJokeItShowedBefore() {
		ArrayList<String> two = new ArrayList<String>(Arrays.asList("A joke", "B joke"));
		ArrayList<String> none = new ArrayList<String>(Arrays.asList("20", null));
		// Two of the lists hold a rating for row 0 and null for row 1. Passing row 0's view into
		// getView for row 1 must clear pwedePercent rather than keep "80".
		JokeAdapter rows = new JokeAdapter(app, two, two, two, two, new ArrayList<String>(Arrays.asList("80", null)), two, none);
		View row = rows.getView(1, rows.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.pwedePercent)).getText().toString());

		Joke rated = new Joke(), unrated = new Joke();
		rated.rating = "80";
		rated.crating = "20";
		// Both jokes get the same dateCreated, so only the ratings differ. The recycled row of the
		// unrated joke must clear both percentages.
		rated.dateCreated = unrated.dateCreated = "2013-05-01 10:00:00";
		JokesListAdapter jokes = new JokesListAdapter(app, new ArrayList<Joke>(Arrays.asList(rated, unrated)));
		row = jokes.getView(1, jokes.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.pwedePercent)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.cornyPercent)).getText().toString());
	}

	@Test
	public void aSecondProgressDialogReplacesTheFirst() {
		MainActivity main = launch(MainActivity.class, new Intent());
		// Only one dialog is kept. Showing a second hides the first, and one dismiss leaves
		// neither showing.
		SingletonProgressDialog.show(main, "Loading...");
		Dialog first = ShadowDialog.getLatestDialog();
		SingletonProgressDialog.show(main, "Loading previous...");
		SingletonProgressDialog.dismiss();
		assertFalse(first.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aReplySurvivesAGarbageCollectionBeforeItIsHandled() throws InterruptedException {
		final boolean[] handled = { false };
		// The test keeps no reference of its own to this handler. After the request reaches the
		// server and the reply waits on the idle main looper, two collections run, and onSuccess
		// must still be called.
		JokeQuoteAsyncHttpClient.categoryListing(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				handled[0] = true;
			}
		});
		// The request is sent from another thread, so the test polls until the server has recorded
		// it.
		while (asked("categoryListing").isEmpty()) {
			Thread.sleep(20);
		}
		Thread.sleep(300); // the reply is queued on the main thread, whose looper has not run
		System.gc();
		System.gc();
		waitFor("the reply", () -> handled[0]);
	}

	@Test
	public void theEmailCheckWantsANameAnAtADomainAndAShortEnding() {
		// ProfileActivity and SignUpActivity must agree on every address. Dots, hyphens,
		// subdomains and capitals pass. Failing cases are no @, nothing after it, no dot in the
		// domain, nothing before the @, a space, and an ending of one letter or of six.
		for (String good : new String[] { "juan@example.com", "juan.dela-cruz@mail.example.ph", "J_2@X.ORG" }) {
			assertTrue(good, ProfileActivity.isEmailValid(good) && SignUpActivity.isEmailValid(good));
		}
		for (String bad : new String[] { "juan", "juan@", "juan@example", "@example.com", "juan@example.c", "juan dela@x.com",
				"juan@example.travel" }) {
			assertFalse(bad, ProfileActivity.isEmailValid(bad) || SignUpActivity.isEmailValid(bad));
		}
	}
}
