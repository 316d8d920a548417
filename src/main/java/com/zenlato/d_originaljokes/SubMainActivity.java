/*
 * Hosts the newest-jokes list; the activity only inflates activity_sub_main and empties the action
 * bar title.
 */
package com.zenlato.d_originaljokes;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Newest jokes (MostRecentFragment).
 */
public class SubMainActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_main);
		getSupportActionBar().setTitle("");
	}
}
