/*
 * Shows the joke categories in a pull-to-refresh list. At start it reads the category table when
 * the database file exists or there is no connection. Otherwise it downloads the list, stores the
 * JSON through DatabaseHelper and then rereads the table. retrieveFromDB is the only loader, and
 * it appends to list, categoryID and categoryName together, so row clicks can map a position back
 * to an id and name. A context icon opens a dialog for jumping to other screens, and the helper's
 * database is closed in onDestroy.
 */
package com.zenlato.d_originaljokes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.CategoryListActivity;
import com.zenlato.d_originaljokes.MainActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.SubMainActivity;
import com.zenlato.d_originaljokes.adapter.CategoriesListAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.interfaces.Category;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class CategoriesFragment extends SherlockListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, DBConstants {
	private static final String TAG = "CatgoriesFragment";
	private CategoriesListAdapter adapter;
	/**
	 * list, categoryID and categoryName are filled in step, so the same index refers to the same
	 * category in all three.
	 */
	private ArrayList<Category> list;
	private ArrayList<String> categoryID;
	private ArrayList<String> categoryName;
	/**
	 * Looked up in onCreateView rather than created here; onActivityCreated relies on it already
	 * being set.
	 */
	private PullToRefreshListFragment mPullRefreshListFragment;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private DatabaseHelper dbHelper;
	/**
	 * If the database file exists, the categories are read locally instead of downloaded.
	 */
	private File db = DB_FILE;
	private TextView titleText;
	private ImageView context;
	private String currentUserID;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.activity_categories_fragment,
				null);
		titleText = (TextView) layout.findViewById(R.id.titleBarText);
		context = (ImageView) layout.findViewById(R.id.contextIcon);
		// Find the PullToRefreshListFragment
		mPullRefreshListFragment = (PullToRefreshListFragment) getFragmentManager()
				.findFragmentById(R.id.category_frag_ptr_list);
		return layout;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		EasyTracker.getInstance().setContext(getActivity());
		EasyTracker.getTracker().sendView("Categories Screen");

		// Get the ListView and wire the listeners
		mPullRefreshListView = mPullRefreshListFragment
				.getPullToRefreshListView();
		mPullRefreshListView.setOnRefreshListener(this);
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setScrollingCacheEnabled(false);
		list = new ArrayList<Category>();
		categoryID = new ArrayList<String>();
		categoryName = new ArrayList<String>();
		dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
		titleText.setText(R.string.title_categories);

		context.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}

		});

		currentUserID = dbHelper.getCurrentUserID();

		// An empty id from the helper falls back to the default user id "0".
		if (currentUserID.equals(""))
			currentUserID = CURRENT_USER_ID;

		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(
				getActivity()).isInternetOn();

		// Online with an existing database file, the table is read locally; online without the
		// file, the list is downloaded; offline, the table is always read locally.
		if (hasConnection) {
			if (db.exists())
				retrieveFromDB();
			else
				getCategoriesList();
		} else
			retrieveFromDB();

		getListView().setDivider(new ColorDrawable(Color.BLACK));
		getListView().setDividerHeight(2);
	}

	/**
	 * Get the latest list of categories from the remote server
	 */
	private void getCategoriesList() {
		JokeQuoteAsyncHttpClient.categoryListing(new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				// A null response inserts nothing, but onFinish still rereads the table and stops
				// the spinner.
				if (response != null)
					dbHelper.insertCategoriesJSON(response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A screen already left has no activity to show the toast in.
				if (getActivity() != null) Toast.makeText(getActivity(),
						"Error connecting to the server...", Toast.LENGTH_SHORT)
						.show();
			}

			// Runs after success and failure alike, so the list is reread from the database and
			// the refresh spinner stops either way, unless the screen has been left.
			@Override
			public void onFinish() {
				if (getActivity() == null) return;
				retrieveFromDB();
				adapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Reads every category sorted by name and appends only ids not already in categoryID, so
	 * repeated loads don't duplicate rows. For example, if ids "1" and "2" are loaded and the
	 * table now holds "1", "2" and "3", only "3" is added, at the end of the list rather than in
	 * name order.
	 */
	private void retrieveFromDB() {
		// Any error in the read or setup ends the method without rethrowing; rows appended before
		// the error stay in the lists.
		try {
			Cursor cursor;
			cursor = dbHelper
					.executeSQL("SELECT * FROM category ORDER BY name ASC");
			while (cursor.moveToNext()) {
				Category cat = new Category();
				if (!categoryID.contains(cursor.getString(cursor
						.getColumnIndex(CATEGORIES_ID)))) {
					cat.id = cursor.getString(cursor
							.getColumnIndex(CATEGORIES_ID));
					cat.name = cursor.getString(cursor
							.getColumnIndex(CATEGORIES_NAME));
					categoryID.add(cursor.getString(cursor
							.getColumnIndex(CATEGORIES_ID)));
					categoryName.add(cursor.getString(cursor
							.getColumnIndex(CATEGORIES_NAME)));
					list.add(cat);
				}
			}
			cursor.close();
			// A new adapter is built on each load over the same growing list and replaces the
			// previous one on the view.
			adapter = new CategoriesListAdapter(getActivity().getBaseContext(),
					list);
			adapter.notifyDataSetChanged();
			actualListView.setAdapter(adapter);

			// Wrapped on its own so that a failure here still lets the progress dialog be
			// dismissed.
			try {
				mPullRefreshListFragment.setListShown(true);
			} catch (Throwable t) {
				// do nothing
			}

			SingletonProgressDialog.dismiss();

		} catch (Throwable t) {

		}
	}

	void showDialog() {

		DialogFragment newFragment = MyAlertDialogFragment.newInstance();
		newFragment.show(getFragmentManager(), "dialog");
	}

	public static class MyAlertDialogFragment extends SherlockDialogFragment {

		public static MyAlertDialogFragment newInstance() {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The third item, "Categories", has no case in the switch below, so choosing it only
			// closes the dialog.
			final CharSequence[] items = { "Most Recent", "Top Jokes",
					"Categories" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						final Intent mrIntent = new Intent(getActivity(),
								SubMainActivity.class);
						// With this flag, an instance already in the task is brought forward, and
						// the activities above it are finished instead of a new copy being
						// stacked.
						mrIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mrIntent);
						break;
					case 1:
						final Intent tjIntent = new Intent(getActivity(),
								MainActivity.class);
						tjIntent.putExtra("id", "0");
						tjIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(tjIntent);
						break;
					}
				}
			});

			AlertDialog dialog = builder.create();

			return dialog;

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener
	 * #
	 * onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// When offline, nothing is reloaded; GetDataTask only waits and then ends the refresh
		// animation.
		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(
				getActivity()).isInternetOn();
		if (hasConnection)
			getCategoriesList();
		else {
			Toast.makeText(getActivity(), "No connection found...",
					Toast.LENGTH_SHORT).show();
			new GetDataTask().execute();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		actualListView.setItemChecked(position, true);
		final Intent intent = new Intent(getActivity(),
				CategoryListActivity.class);
		// List positions are offset by one from the parallel lists: position 1 reads index 0.
		intent.putExtra("catid", categoryID.get(position - 1));
		intent.putExtra("catname", categoryName.get(position - 1));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Sleeps for one second off the main thread, then, back on the UI thread, notifies the adapter
	 * and stops the pull-to-refresh spinner.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any progress dialog still showing when the fragment stops, since retrieveFromDB
		// dismisses it only after a successful load.
		SingletonProgressDialog.cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// dbHelper stays null if onActivityCreated never ran, hence the check.
		if (dbHelper != null)
			dbHelper.closeDB();
	}
}
