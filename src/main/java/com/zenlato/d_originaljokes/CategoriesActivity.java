/*
 * Hosts the categories list: the activity only inflates activity_categories and empties the action
 * bar title, so loading and taps live in the layout's content.
 */
package com.zenlato.d_originaljokes;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The categories (CategoriesFragment).
 */
public class CategoriesActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		getSupportActionBar().setTitle("");
	}
}
