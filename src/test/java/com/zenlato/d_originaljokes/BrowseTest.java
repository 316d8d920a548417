/*
 * Checks the browsing screens end to end against the seeded server. It covers what each list shows
 * and in which order, what a tap passes to ViewJokeActivity, and how scrolling to the end or
 * pulling to refresh asks for more. Most tests run firstStart so that the feeds are stored, then
 * read the lists through AppTest.listed, which leaves out the pull-to-refresh header and footer.
 * Row clicks, however, count the header as row 0. Offline, failing and destroyed-early cases check
 * what the screens do when an answer is missing or late.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlato.d_originaljokes.fragments.MostRecentFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** J2 to J5: the top jokes, the most recent, the categories and the jokes of a category. */
public class BrowseTest extends AppTest {

	/**
	 * Finds the list fragment in the activity's layout by id and returns its
	 * PullToRefreshListView, the view that a pull's touch events go to.
	 */
	static PullToRefreshListView pullToRefreshList(android.support.v4.app.FragmentActivity activity, int id) {
		return ((PullToRefreshListFragment) activity.getSupportFragmentManager().findFragmentById(id)).getPullToRefreshListView();
	}

	@Test
	public void topJokesListsTheBestRatedFirstAndATapOpensTheJokeAsRead() {
		MainActivity main = firstStart();
		ListView list = (ListView) main.findViewById(android.R.id.list);

		assertEquals("TOP JOKES", text(main, R.id.titleBarText));
		List<String> shown = listed(list);
		// 30 rows, the page size startFresh sets.
		assertEquals(30, shown.size());
		assertTrue(shown.get(0).startsWith("At every reunion my tita")); // 91%, the best rated
		// The raw adapter still counts the header, so position 1 is the first joke.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("by: Juan", ((TextView) row.findViewById(R.id.jokeAuthor)).getText().toString());
		// The two shares add up to 100: 91% and 9%.
		assertEquals("91%", ((TextView) row.findViewById(R.id.pwedePercent)).getText().toString());
		assertEquals("9%", ((TextView) row.findViewById(R.id.cornyPercent)).getText().toString());
		// The date column shows the year the joke was posted.
		assertTrue(((TextView) row.findViewById(R.id.jokeRecent)).getText().toString().contains("2013"));

		list.performItemClick(null, 1, 0); // the pull-to-refresh header is row 0
		Intent view = started(ViewJokeActivity.class);
		// Position 1 minus the header is joke index 0, id 107; activityId "0" names the top jokes
		// list.
		assertEquals("107", view.getStringExtra("id"));
		assertEquals("0", view.getStringExtra("activityId"));
		assertEquals(0, view.getIntExtra("position", -1));
		// "ids" carries the listed ids in order, with 107 first.
		assertEquals("107", view.getStringArrayListExtra("ids").get(0));
		// Opening a joke marks it read in the database.
		assertEquals("1", stored("107", "is_read"));
	}

	@Test
	public void theTitleBarIconLeadsToCategoriesAndMostRecent() {
		MainActivity main = firstStart();

		// The title-bar icon opens a chooser dialog; settle lets it show before the test reads it.
		click(main, R.id.contextIcon);
		settle();
		// Item 0 opens the categories.
		shadowOf(alert()).clickOnItem(0);
		started(CategoriesActivity.class);

		click(main, R.id.contextIcon);
		settle();
		// Item 1 opens the most recent jokes with "id" "0".
		shadowOf(alert()).clickOnItem(1);
		assertEquals("0", started(SubMainActivity.class).getStringExtra("id"));
	}

	@Test
	public void scrollingToTheEndOfTopJokesPagesInMoreFromTheServer() {
		MainActivity main = firstStart();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Counted before paging, so the growth can be checked.
		int before = db.getJokeCount("jokes");

		// Reaching the last joke row triggers the request for the next page.
		scrollToEnd(list);
		waitFor("the next page", () -> !asked("jokesFeedTab").isEmpty() && listed(list).size() > 30);
		String query = asked("jokesFeedTab").get(asked("jokesFeedTab").size() - 1);
		// The next page starts at 31, right after the 30 rows shown.
		assertTrue(query, query.contains("start=31") && query.contains("limit=60"));
		// The page brings the database to 40 jokes.
		assertEquals(40, db.getJokeCount("jokes"));
		assertTrue(before < 40);
		// The list grows to every stored joke once the reply has been stored.
		waitFor("every stored joke listed", () -> listed(list).size() == 40);
		int asks = asked("jokesFeedTab").size();
		scrollToEnd(list); // every stored joke is listed now: nothing more is asked
		settle();
		// No further request was made.
		assertEquals(asks, asked("jokesFeedTab").size());
	}

	@Test
	public void pullingTopJokesAsksTheTopFeedAndListsWhatIsNew() {
		MainActivity main = firstStart();
		// submitJoke answers with the new joke's id.
		String id = ask("submitJoke?current_user_id=2&cat_ids=1&title=New&joke=A%20brand%20new%20joke");
		ask("rateJoke?current_user_id=1&joke_id=" + id + "&rating=1");
		ask("rateJoke?current_user_id=3&joke_id=" + id + "&rating=1");
		// Two up-votes out of three ratings: 2 / 3 is about 66.7%, shown as 67%.
		ask("rateJoke?current_user_id=2&joke_id=" + id + "&rating=0"); // 67%
		ListView list = (ListView) main.findViewById(android.R.id.list);

		PullToRefreshListView pull = pullToRefreshList(main, R.id.frag_ptr_list);
		pullToRefresh(pull);
		// The pull starts a refresh at once.
		assertTrue(pull.isRefreshing());
		waitFor("the refresh", () -> !pull.isRefreshing());
		assertTrue(listed(list).contains("A brand new joke"));

		// With the top feed failing, the pull ends and shows a connection toast.
		SERVER.failing.add("jokesFeedTab");
		pullToRefresh(pull);
		waitFor("the failed refresh", () -> !pull.isRefreshing());
		assertEquals("Error connecting to the server...", toast());
	}

	@Test
	public void mostRecentListsTheNewestFirstAndATapOpensTheJoke() {
		firstStart();
		SubMainActivity recent = launch(SubMainActivity.class, new Intent().putExtra("id", "0"));
		ListView list = (ListView) recent.findViewById(android.R.id.list);

		assertEquals("MOST RECENT", text(recent, R.id.titleBarText));
		List<String> shown = listed(list);
		assertTrue(shown.get(0).startsWith("Why did the student bring a ladder")); // 140, the newest
		assertTrue(shown.get(1).startsWith("The snail got a job")); // 139

		// Row 2 minus the header is index 1, joke 139; activityId "1" names the recent list.
		list.performItemClick(null, 2, 0);
		Intent view = started(ViewJokeActivity.class);
		assertEquals("139", view.getStringExtra("id"));
		assertEquals("1", view.getStringExtra("activityId"));
		assertEquals(1, view.getIntExtra("position", -1));
	}

	@Test
	public void pullingMostRecentAsksTheRecentFeedAndOpensTheScreenAnew() {
		firstStart();
		SubMainActivity recent = launch(SubMainActivity.class, new Intent().putExtra("id", "0"));
		int before = asked("newJokesFeedTab").size();

		PullToRefreshListView pull = pullToRefreshList(recent, R.id.recent_frag_ptr_list);
		pullToRefresh(pull);
		// Refreshing the recent list restarts SubMainActivity with "id" "0" and finishes this one.
		assertEquals("0", started(SubMainActivity.class).getStringExtra("id"));
		assertTrue(recent.isFinishing());
		// Exactly one more recent feed request.
		assertEquals(before + 1, asked("newJokesFeedTab").size());
		// The old list still leaves its refreshing state.
		waitFor("the refresh", () -> !pull.isRefreshing());
	}

	@Test
	public void aScreenLeftBeforeItsAnswerArrivesIsNotOpenedAgain() {
		firstStart();
		int asks = asked("newJokesFeedTab").size();
		ActivityController<SubMainActivity> recent = Robolectric.buildActivity(SubMainActivity.class, new Intent().putExtra("id", "0")).setup();
		((MostRecentFragment) recent.get().getSupportFragmentManager().findFragmentById(R.id.most_recent)).onRefresh(null);
		// The screen is destroyed while its request is in flight.
		recent.pause().stop().destroy();
		waitFor("the recent feed asked", () -> asked("newJokesFeedTab").size() == asks + 1);
		settle();
		// The reply that arrives after destroy starts no new screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The categories screen is destroyed the same way while its request fails; the late
		// failure must be handled without error during settle.
		SERVER.failing.add("categoryListing");
		Robolectric.buildActivity(CategoriesActivity.class, new Intent()).setup().pause().stop().destroy();
		waitFor("the categories asked", () -> !asked("categoryListing").isEmpty());
		settle();
	}

	@Test
	public void offlineACategoryPagesInItsOtherStoredJokes() throws Exception {
		// Twelve extra jokes by user 3 in category 3, on the server.
		submitJokes(12, "3", "3", "Memo");
		// Takes up to 60 jokes from the top feed and relabels every one as Office, so the database
		// holds more office jokes than one page.
		JSONArray office = new JSONArray(ask("jokesFeedTab?start=0&limit=60"));
		for (int i = 0; i < office.length(); i++) {
			office.getJSONObject(i).put("category", "Office");
		}
		db.insertJokes(office.toString());
		// With no network, the category list has to come from the database.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		CategoryListActivity category = launch(CategoryListActivity.class,
				new Intent().putExtra("catid", "3").putExtra("catname", "Office"));
		ListView list = (ListView) category.findViewById(android.R.id.list);
		// The first page shows 50 of the stored office jokes.
		assertEquals(50, listed(list).size());

		scrollToEnd(list);
		// Scrolling pages in the remaining stored ones, 52 in all, without the server.
		waitFor("the other stored jokes", () -> listed(list).size() == 52);
	}

	@Test
	public void categoriesAreListedByNameAndATapOpensTheCategory() {
		CategoriesActivity categories = launch(CategoriesActivity.class, new Intent());
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		waitFor("the categories", () -> list.getCount() == 8); // six between the header and the footer
		assertEquals("CATEGORIES", text(categories, R.id.titleBarText));
		// Categories are sorted by name, so Animals comes first after the header.
		TextView first = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.categoryName);
		assertEquals("Animals", first.getText().toString());

		// Row 4 is the fourth category, Office, whose id is "3".
		list.performItemClick(null, 4, 0);
		Intent category = started(CategoryListActivity.class);
		assertEquals("3", category.getStringExtra("catid"));
		assertEquals("Office", category.getStringExtra("catname"));

		int asks = asked("categoryListing").size();
		// Pulling asks for the categories again.
		pullToRefresh(pullToRefreshList(categories, R.id.category_frag_ptr_list));
		waitFor("the categories asked again", () -> asked("categoryListing").size() == asks + 1);
		waitFor("the refresh", () -> !pullToRefreshList(categories, R.id.category_frag_ptr_list).isRefreshing());
		// The reloaded list still has 8 rows rather than the categories twice.
		assertEquals(8, list.getCount());
	}

	@Test
	public void aCategoryListsItsStoredJokesAndPagesTheRestFromTheServer() {
		firstStart();
		db.deleteAJoke("139"); // an office joke that only the server still has
		CategoryListActivity office = launch(CategoryListActivity.class,
				new Intent().putExtra("catid", "3").putExtra("catname", "Office"));
		ListView list = (ListView) office.findViewById(android.R.id.list);

		assertEquals("Category: Office", text(office, R.id.titleBarText));
		// The server gives category 3 a count of 8, which includes the joke deleted locally.
		waitFor("the count", () -> db.getCurrentCatCount("3") == 8);
		waitFor("the stored office jokes", () -> listed(list).size() >= 1);
		// Joke 139 was deleted locally, so only the server can supply it.
		assertFalse(listed(list).contains("The snail got a job at the office. Now the reports come in even later."));

		// Scrolling to the end asks jokesByCategory for the rest.
		scrollToEnd(list);
		waitFor("the jokes of the category from the server",
				() -> listed(list).contains("The snail got a job at the office. Now the reports come in even later."));
		// Exactly the 8 the count promised, so nothing was listed twice.
		assertEquals(8, listed(list).size());
		assertTrue(asked("jokesByCategory").get(0).contains("category_id=3"));

		// Row 1 is the first joke; activityId "3" names a category list, and catname goes along
		// with it.
		list.performItemClick(null, 1, 0);
		Intent view = started(ViewJokeActivity.class);
		assertEquals("3", view.getStringExtra("activityId"));
		assertEquals("Office", view.getStringExtra("catname"));
	}
}
