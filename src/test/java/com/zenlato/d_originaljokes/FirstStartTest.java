/*
 * Checks the first start from SplashActivity in both network states. Online, the first pages of
 * both joke feeds and all six categories must be in the database, and MainActivity must open with
 * id "0". Offline, a missing database must bring up the "Network Status" dialog, and OK must end
 * the splash. A database filled by an earlier online start lets an offline splash go straight on
 * to the main list.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.zenlato.d_originaljokes.db.DBConstants;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** J1: the first start, from SplashActivity. */
public class FirstStartTest extends AppTest {

	@Test
	public void onlineItStoresBothFeedsAndTheCategoriesThenOpensMain() {
		MainActivity main = firstStart();

		// The TreeSet merges the two feed pages, so an id that both feeds return counts once and
		// order plays no part in the comparison with the stored ids.
		TreeSet<String> fetched = new TreeSet<String>(field(ask("jokesFeedTab?start=0&limit=30"), "id"));
		fetched.addAll(field(ask("newJokesFeedTab?start=0&limit=30"), "id"));
		assertEquals(fetched, new TreeSet<String>(db.getAllJokeIds("jokes")));
		assertEquals(Arrays.asList("Animals", "Family", "Knock Knock", "Office", "Pinoy", "School"), db.getAllLabels());
		assertEquals("0", main.getIntent().getStringExtra("id"));
	}

	@Test
	public void offlineItSaysSoWithoutADatabaseAndListsTheStoredJokesWithOne() {
		ConnectivityManager connectivity = connectivity();
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The database is closed first so that deleteDatabase can remove it, and the assert makes
		// sure this case really starts with no database.
		db.closeDB(); // the setup opened the database
		assertTrue(app.deleteDatabase(DBConstants.DB_NAME));
		shadowOf(connectivity).setActiveNetworkInfo(null);

		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = alert();
		assertEquals("Network Status", shadowOf(dialog).getTitle());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// A first online start fills the database. Its main list is kept so it can be compared
		// with what the offline start lists.
		List<String> stored = listed((ListView) firstStart().findViewById(android.R.id.list));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		MainActivity main = next(MainActivity.class);
		// An offline start shows the same 30 rows, so they are read from the phone rather than the
		// server.
		assertEquals(30, stored.size());
		assertEquals(stored, listed((ListView) main.findViewById(android.R.id.list)));
	}
}
