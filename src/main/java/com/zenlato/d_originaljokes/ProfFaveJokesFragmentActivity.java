/*
 * Opens a short-lived DatabaseHelper only to read the stored user's bio, which chooses the pager's
 * adapter. It closes the helper and then selects the start page from the "id" extra.
 */
package com.zenlato.d_originaljokes;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zenlato.d_originaljokes.adapter.FBProfViewPagerAdapter;
import com.zenlato.d_originaljokes.adapter.ProfViewPagerAdapter;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

/**
 * The profile tabs: profile, favorites and my jokes. A Facebook user gets the Facebook profile page.
 * The "id" extra picks the page: "1" the favorites, "2" my jokes.
 */
public class ProfFaveJokesFragmentActivity extends SherlockFragmentActivity implements DBConstants {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prof_fave_jokes);
		getSupportActionBar().setTitle("");

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// "facebook user" is the bio stored for a Facebook sign-in, so such a user gets
		// FBProfViewPagerAdapter and everyone else gets ProfViewPagerAdapter.
		if (dbHelper.getCurrentUserBio().equals("facebook user")) {
			pager.setAdapter(new FBProfViewPagerAdapter(getSupportFragmentManager()));
		} else {
			pager.setAdapter(new ProfViewPagerAdapter(getSupportFragmentManager()));
		}
		// Closed right away, because only the bio was needed.
		dbHelper.closeDB();

		String page = getIntent().getStringExtra("id");
		if (page != null) {
			// The extra arrives as a string and is parsed, so "2" selects page 2 and a non-numeric
			// value throws NumberFormatException. Without the extra, the pager stays on page 0.
			pager.setCurrentItem(Integer.parseInt(page));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) button is acted on, as a back press; every item is still reported as
		// handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
