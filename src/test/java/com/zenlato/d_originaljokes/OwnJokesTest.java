/*
 * Tests the signed-in user's own lists in ProfFaveJokesFragmentActivity, where the "id" extra
 * matches the tab page that is read: 1 for favorites and 2 for my jokes. Each list first shows 30
 * rows. Selecting row 29 reaches the bottom and asks for the next page, from the server online or
 * from stored favorites offline. A page that fails is asked for again at the next bottom.
 * Submitting a joke and opening MyJokesActivity both need a sign-in, and without one they send the
 * user to ProfileActivity.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** J17 favorites, J18 my jokes and their delete, J19 submitting a joke and J21 the my-jokes list. */
public class OwnJokesTest extends AppTest {

	/**
	 * Casts the tab page at this position to a ListFragment. In these tests position 1 holds the
	 * favorites and position 2 holds my jokes.
	 */
	static ListView pageList(ProfFaveJokesFragmentActivity tabs, int position) {
		return ((ListFragment) AccountTest.page(tabs, position)).getListView();
	}

	@Test
	public void favoritesAreListedPagedFromTheServerAndOpenTheJoke() {
		// User 1 likes ids 101 to 131 inclusive, which is 31 jokes. That is one more than the
		// first page of 30, so a second page must be fetched.
		for (int id = 101; id <= 131; id++) {
			ask("likeAJoke?current_user_id=1&joke_id=" + id);
		}
		signIn("juan@example.com", "secret1");
		ProfFaveJokesFragmentActivity tabs = launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "1"));
		ListView list = pageList(tabs, 1);
		assertEquals(30, listed(list).size());

		// Selecting the last of the 30 rows is what triggers paging. The second favoriteJokes
		// request must start at 31 with limit 60.
		list.setSelection(29);
		waitFor("the 31st favorite", () -> listed(list).size() == 31);
		String query = asked("favoriteJokes").get(1);
		assertTrue(query, query.contains("start=31") && query.contains("limit=60"));

		list.performItemClick(null, 0, 0);
		ViewJokeActivity joke = next(ViewJokeActivity.class);
		// activityId "5" names the favorites page as where the joke came from. Back then restarts
		// the tabs with id "1".
		assertEquals("5", joke.getIntent().getStringExtra("activityId"));
		assertEquals(listed(list).get(0), text(joke, R.id.viewJoke));
		settle();
		joke.onBackPressed();
		assertEquals("1", started(ProfFaveJokesFragmentActivity.class).getStringExtra("id"));
	}

	@Test
	public void offlineTheFavoritesPageInTheOtherStoredOnes() {
		signIn("juan@example.com", "secret1");
		// Forty jokes are stored as Juan's favorites before going offline. The page shows 30 of
		// them, and reaching the bottom must add the other 10 from the phone.
		db.insertJokesJSONFavorites(ask("jokesFeedTab?start=0&limit=40"), "1");
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ListView list = pageList(launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "1")), 1);
		assertEquals(30, listed(list).size());

		list.setSelection(29);
		waitFor("the other stored favorites", () -> listed(list).size() == 40);
	}

	@Test
	public void withoutFavoritesThePageSaysEmpty() {
		// Pedro has no favorites, so the list's empty view must be visible and say "Empty".
		signIn("pedro@example.com", "secret3");
		ProfFaveJokesFragmentActivity tabs = launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "1"));
		TextView empty = (TextView) AccountTest.page(tabs, 1).getView().findViewById(android.R.id.empty);
		assertEquals("Empty", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void myJokesAreListedAndADeletedOneLeavesServerAndPhone() {
		signIn("juan@example.com", "secret1");
		ProfFaveJokesFragmentActivity tabs = launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "2"));
		ListView list = pageList(tabs, 2);
		assertEquals(14, listed(list).size());
		assertTrue(listed(list).get(0).startsWith("Why did the student bring a ladder")); // 140, the newest

		list.performItemClick(null, 0, 0);
		ViewMyJokeActivity joke = next(ViewMyJokeActivity.class);
		assertEquals("140", joke.getIntent().getStringExtra("id"));
		settle();
		click(joke, R.id.deleteButton);
		AlertDialog confirm = alert();
		assertEquals("Confirm delete..", shadowOf(confirm).getTitle());
		// Confirming the delete restarts the tabs on page 2. Joke 140 must then be gone both from
		// the local database and from the server's list for user 1.
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", started(ProfFaveJokesFragmentActivity.class).getStringExtra("id"));
		assertFalse(db.isExisting("140"));
		assertFalse(field(ask("jokesOfUser?current_user_id=1&start=0&limit=30"), "id").contains("140"));
	}

	@Test
	public void aPageOfMyJokesThatFailedIsAskedAgainAtTheNextBottom() {
		// Juan's 14 jokes plus these 17 make 31, one more than a page, so the list has a second
		// page to fetch.
		submitJokes(17, "1", "3", "Memo");
		signIn("juan@example.com", "secret1");
		ListView list = pageList(launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "2")), 2);
		assertEquals(30, listed(list).size());
		int asks = asked("jokesOfUser").size();

		// While jokesOfUser fails, the request is still sent but adds no rows. The wait therefore
		// counts requests rather than rows.
		SERVER.failing.add("jokesOfUser");
		list.setSelection(29);
		waitFor("the failed page", () -> asked("jokesOfUser").size() > asks);
		settle();
		SERVER.failing.clear();
		// Scrolling back to the top and then down again reaches the bottom a second time. That
		// must ask for the same page again, and this time it adds the 31st joke.
		list.setSelection(0);
		settle();
		list.setSelection(29);
		waitFor("the 31st joke", () -> listed(list).size() == 31);
	}

	@Test
	public void submittingAJokeNeedsASignInATextAndATag() {
		// Nobody is signed in yet. The submit screen must show the Authentication alert with the
		// text field disabled, and OK must open ProfileActivity and finish the screen.
		shadowOf(firstStart()).clickMenuItem(R.id.menu_submit_joke);
		SubmitJokeActivity guest = next(SubmitJokeActivity.class);
		assertEquals("Authentication", shadowOf(alert()).getTitle());
		assertFalse(guest.findViewById(R.id.jokeGoesHere).isEnabled());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		started(ProfileActivity.class);
		assertTrue(guest.isFinishing());

		signIn("maria@example.com", "secret2");
		SubmitJokeActivity submit = launch(SubmitJokeActivity.class, new Intent());
		assertEquals("SUBMIT A JOKE", text(submit, R.id.titleBarText));
		// An empty form and a text without a tag give different toasts, so the text is checked
		// before the tag.
		click(submit, R.id.submitJokeButton);
		assertEquals("Please fill-in the joke and tag fields...", toast());
		type(submit, R.id.jokeGoesHere, "Why do cows wear bells? Their horns don't work.");
		click(submit, R.id.submitJokeButton);
		assertEquals("Please select a tag...", toast());

		click(submit, R.id.tagsDropdown); // Animals, Family, Knock Knock, Office, Pinoy, School
		AlertDialog tags = alert();
		// Items 0, 4 and 1 pick Animals, Pinoy and Family, and a second tap on item 4 drops Pinoy
		// again. That leaves Animals and Family, shown joined by ", ".
		shadowOf(tags).clickOnItem(0);
		shadowOf(tags).clickOnItem(4);
		shadowOf(tags).clickOnItem(1);
		shadowOf(tags).clickOnItem(4); // Pinoy again: off
		press(tags, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Animals, Family", text(submit, R.id.tagsDropdown));
		assertEquals("", text(submit, R.id.selectedCat));

		click(submit, R.id.submitJokeButton);
		assertEquals("0", started(MainActivity.class).getStringExtra("id"));
		String query = asked("submitJoke").get(0);
		// The tags go out as category ids 4 and 6, and Maria submits as user 2.
		assertTrue(query, query.contains("cat_ids=4,6") && query.contains("current_user_id=2"));
		// The new joke's id is taken from the viewSingleJoke request that follows the submit. That
		// joke must be stored as one of the user's jokes, with its tags joined by a bare comma.
		String id = asked("viewSingleJoke").get(0).replaceAll(".*joke_id=(\\d+).*", "$1");
		assertTrue(db.getAllFavoriteOrMyJokeIds("is_myjoke").contains(id));
		assertEquals("Animals,Family", db.getCurrentJokeTag("jokes", id));
	}

	@Test
	public void theMyJokesListNeedsASignInThenListsTheUsersJokes() {
		// MainActivity is opened directly with nobody signed in, so the My Jokes menu must first
		// show the Authentication alert.
		MainActivity main = launch(MainActivity.class, new Intent().putExtra("id", "0"));
		shadowOf(main).clickMenuItem(R.id.menu_my_jokes);
		MyJokesActivity guest = next(MyJokesActivity.class);
		assertEquals("Authentication", shadowOf(alert()).getTitle());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		started(ProfileActivity.class);
		assertTrue(guest.isFinishing());

		signIn("pedro@example.com", "secret3");
		shadowOf(main).clickMenuItem(R.id.menu_my_jokes);
		MyJokesActivity mine = next(MyJokesActivity.class);
		ListView list = (ListView) mine.findViewById(android.R.id.list);
		// The adapter is set only when the answer arrives. The wait checks it is not null before
		// counting Pedro's 13 jokes.
		waitFor("the jokes of Pedro", () -> list.getAdapter() != null && list.getCount() == 13);
		assertEquals("MY JOKES", text(mine, R.id.titleBarText));
		assertTrue(asked("jokesOfUser").get(1).contains("current_user_id=3"));

		list.performItemClick(null, 0, 0);
		ViewJokeActivity joke = next(ViewJokeActivity.class);
		assertEquals(listed(list).get(0), text(joke, R.id.viewJoke));
		settle();
		joke.onBackPressed();
		assertTrue(joke.isFinishing());
		// A joke opened from MyJokesActivity only finishes on Back and starts no other screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
