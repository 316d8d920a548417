package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

/** J1: the first start, from SplashActivity. */
public class FirstStartTest extends AppTest {

	@Test
	public void onlineItStoresBothFeedsAndTheCategoriesThenOpensMain() {
		MainActivity main = firstStart();

		TreeSet<String> fetched = new TreeSet<String>(field(ask("jokesFeedTab?start=0&limit=30"), "id"));
		fetched.addAll(field(ask("newJokesFeedTab?start=0&limit=30"), "id"));
		assertEquals(fetched, new TreeSet<String>(db.getAllJokeIds("jokes")));
		assertEquals(Arrays.asList("Animals", "Family", "Knock Knock", "Office", "Pinoy", "School"), db.getAllLabels());
		assertEquals("0", main.getIntent().getStringExtra("id"));
	}

	@Test
	public void offlineWithoutADatabaseItSaysSoAndOkClosesTheApp() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = alert();
		assertEquals("Network Status", shadowOf(dialog).getTitle());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}
}
