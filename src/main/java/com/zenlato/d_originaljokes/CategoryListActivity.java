/*
 * Hosts one category's joke list; like the other list screens, it only inflates its layout and
 * empties the action bar title.
 */
package com.zenlato.d_originaljokes;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The jokes of one category (CategoryListFragment); it reads the catid and catname extras.
 */
public class CategoryListActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_list);
		getSupportActionBar().setTitle("");
	}
}
