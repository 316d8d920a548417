/*
 * Shows a pull-to-refresh list of jokes stored in the local jokes table, fetches new ones from the
 * server and pages further as the user scrolls. Server responses are only written to the database
 * by dbHelper.insertJokes; the list is filled only from the database, by retrieveFromDB and
 * retrieveFromPrevDB. Each read appends the rows it has not seen to eight parallel lists, which
 * stay index-aligned and back a new JokeAdapter. limitDB sets the SQL LIMIT and grows by 30 per
 * page, and size holds the table's row count; both are static, so every instance shares them. A
 * pull starts GetDataTask, which sends the feed request, waits, then reloads; reaching the end of
 * the list asks the server for an older page or, when offline, reads more stored rows.
 */
package com.zenlato.d_originaljokes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.AbsListView;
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
import com.zenlato.d_originaljokes.CategoriesActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.SubMainActivity;
import com.zenlato.d_originaljokes.ViewJokeActivity;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

import java.util.ArrayList;

public class TopJokesFragment extends SherlockListFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
		DBConstants, AbsListView.OnScrollListener
{
	/**
	 * Replaced by a new JokeAdapter on every reload, always built over the same eight lists.
	 */
	private JokeAdapter adapter;
	private static final String TAG = "TopJokesFragment";
	/**
	 * Static, so a re-entered screen in the same process queries with the limit that has already
	 * grown.
	 */
	public static int limitDB = 30; // number of jokes loaded for each query
									// in the db. Incremented by that same
									// amount after every load.
	private DatabaseHelper dbHelper;
	private String currentUserID;
	/**
	 * Starts at 0 and is set from the table row count after each reload; onScroll compares it with
	 * jokeID.size() to decide whether more rows can exist.
	 */
	private static int size = 0;
	private TextView titleText;
	private ImageView context;
	private PullToRefreshListFragment mPullRefreshListFragment;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;

	/**
	 * Index i of jokeID and of each list below describes the same joke; onListItemClick reads
	 * jokeID with position - 1.
	 */
	private ArrayList<String> jokeID = new ArrayList<String>();
	private ArrayList<String> jokeTitle = new ArrayList<String>();
	private ArrayList<String> jokeContent = new ArrayList<String>();
	private ArrayList<String> jokeAuthor = new ArrayList<String>();
	private ArrayList<String> jokeDate = new ArrayList<String>();
	private ArrayList<String> jokeRating = new ArrayList<String>();
	private ArrayList<String> jokecRating = new ArrayList<String>();
	private ArrayList<String> jokeRead = new ArrayList<String>();
	/**
	 * Stays true from the moment onScroll requests a page until getPreviousJokes' onFinish, so
	 * repeated end-of-list scroll events start only one request.
	 */
	boolean isloading = false;
	ProgressDialog progressDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// onActivityCreated dereferences the list fragment found below, so frag_ptr_list must be
		// attached by the time that method runs.
		View layout = inflater.inflate(R.layout.activity_jokes_fragment, null);

		titleText = (TextView) layout.findViewById(R.id.titleBarText);
		context = (ImageView) layout.findViewById(R.id.contextIcon);

		// get the pull to refresh list fragment
		mPullRefreshListFragment = (PullToRefreshListFragment) getFragmentManager().findFragmentById(R.id.frag_ptr_list);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// google analytics for tracking
		EasyTracker.getInstance().setContext(getActivity());
		EasyTracker.getTracker().sendView("Top Jokes Screen");

		mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();

		// set on refresh listener
		mPullRefreshListView.setOnRefreshListener(this);
		// Scroll events from this inner ListView drive the paging in onScroll.
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnScrollListener(this);

		dbHelper = new DatabaseHelper(getActivity());
		progressDialog = new ProgressDialog(getActivity());

		titleText.setText(R.string.title_top_jokes);
		currentUserID = dbHelper.getCurrentUserID();
		// An empty stored id becomes "0", so every feed request from this fragment carries a
		// non-empty id.
		if (currentUserID.equals(""))
		{
			currentUserID = "0";
		}

		context.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				showDialog();
			}
		});

		// The first display comes from the database only; no network request is made when the
		// screen opens.
		retrieveFromDB();

		getListView().setDivider(new ColorDrawable(Color.BLACK));
		getListView().setDividerHeight(2);
	}

	private void getTopLoad()
	{
		// do the normal jokesfeed call
		JokeQuoteAsyncHttpClient.jokesFeedTab(currentUserID, new AsyncHttpResponseHandler()
		{

			@Override
			public void onStart()
			{
			}

			/**
			 * get response from the server, then save it to the database...
			 */
			@Override
			public void onSuccess(String response)
			{
				// This only stores the response; GetDataTask's onPostExecute reloads the list
				// afterwards.
				if (response != null)
				{
					dbHelper.insertJokes(response);
				}

			}

			@Override
			public void onFailure(Throwable e, String response)
			{
				// The toast appears only when the failure carries no response body; failures with
				// a body stay silent.
				if (response == null)
				{
					showErrorDialog();
				}
			}

			@Override
			public void onFinish()
			{
				System.gc();
			}
		});

	}

	/**
	 * Retrieve from db containing all of the jokes needed to be shown
	 */
	private void retrieveFromDB()
	{
		try
		{
			// Rows are sorted by is_read ascending, then by highest rating, and capped at limitDB;
			// with limitDB = 30, at most the first 30 rows are read.
			Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes ORDER BY is_read ASC, rating DESC LIMIT "
					+ limitDB);
			while (cursor.moveToNext())
			{
				// Linear search on id: jokes already shown keep their place and only new ids are
				// appended, so a reload never reorders existing items.
				if (!jokeID.contains(cursor.getString(cursor.getColumnIndex("id"))))
				{
					jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
					jokeTitle.add(cursor.getString(cursor.getColumnIndex("title")));
					jokeContent.add(cursor.getString(cursor.getColumnIndex("joke")));

					String author = cursor.getString(cursor.getColumnIndex("author"));
					jokeAuthor.add(author);
					jokeDate.add(cursor.getString(cursor.getColumnIndex("date_created")));
					jokeRating.add(cursor.getString(cursor.getColumnIndex("rating")));
					jokecRating.add(cursor.getString(cursor.getColumnIndex("crating")));
					jokeRead.add(cursor.getString(cursor.getColumnIndex("is_read")));
				}
			}
			cursor.close();

			adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
					jokecRating);
			// Setting a new adapter redraws the whole list; retrieveFromPrevDB saves and restores
			// the scroll position around this same step.
			actualListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			try
			{
				// Any exception from setListShown is swallowed here, so the row count below is
				// still refreshed.
				mPullRefreshListFragment.setListShown(true);
			}

			catch (Throwable e)
			{

			}

			// size is refreshed after each load that succeeds. Any error inside this block is
			// swallowed and leaves the lists as they were.
			size = dbHelper.getJokeCount("jokes");

		}

		catch (Throwable e)
		{

		}
	}

	/**
	 * Retrieve older posts(jokes) from the online server
	 * */
	private void getPreviousJokes(String start, String limit)
	{
		// do the normal jokesfeed call
		JokeQuoteAsyncHttpClient.jokesFeedTab(currentUserID, new AsyncHttpResponseHandler()
		{

			// onScroll passes jokeID.size() + 1 and the grown limitDB as start and limit; after a
			// first page of 30 these are "31" and "60".
			@Override
			public void onStart()
			{
				try
				{
					progressDialog.setMessage("Loading previous...");
					progressDialog.show();
				}

				catch (Throwable t)
				{

				}
			}

			/**
			 * get response from the server, then save it to the database...
			 */
			@Override
			public void onSuccess(String response)
			{

				// The response is stored only; onFinish reloads the list from the database.
				if (response != null)
				{
					dbHelper.insertJokes(response);
				}
			}

			@Override
			public void onFailure(Throwable e, String response)
			{
			}

			@Override
			public void onFinish()
			{
				// onFinish runs after success and after failure, so the list is always reloaded
				// from the database here, and the next page may be asked for.
				System.gc();
				isloading = false;

				// now fetch the newly added jokes to the db
				retrieveFromPrevDB();
			}

		}, start, limit);

	}

	/**
	 * Retrieve from db containing all of the jokes needed to be shown
	 */
	private void retrieveFromPrevDB()
	{
		try
		{
			Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes ORDER BY is_read DESC, rating DESC LIMIT "
					+ limitDB);
			while (cursor.moveToNext())
			{
				if (!jokeID.contains(cursor.getString(cursor.getColumnIndex("id"))))
				{
					jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
					jokeTitle.add(cursor.getString(cursor.getColumnIndex("title")));
					jokeContent.add(cursor.getString(cursor.getColumnIndex("joke")));
					jokeAuthor.add(cursor.getString(cursor.getColumnIndex("author")));
					jokeDate.add(cursor.getString(cursor.getColumnIndex("date_created")));
					jokeRating.add(cursor.getString(cursor.getColumnIndex("rating")));
					jokecRating.add(cursor.getString(cursor.getColumnIndex("crating")));
					jokeRead.add(cursor.getString(cursor.getColumnIndex("is_read")));
				}
			}
			cursor.close();

			// get the curennt top position
			int currentPosition = actualListView.getFirstVisiblePosition();

			// The first visible position is captured above, before the adapter is replaced, so the
			// list can scroll back near it.
			adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
					jokecRating);
			actualListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			try
			{
				mPullRefreshListFragment.setListShown(true);
			}

			catch (Throwable e)
			{

			}

			// update the top position
			actualListView.setSelectionFromTop(currentPosition + 1, 0);
			// size is set after the scroll is restored and before the dialog is dismissed; an
			// exception earlier in the block skips both, and onStop's cancel then closes the
			// dialog.
			size = dbHelper.getJokeCount("jokes");

			progressDialog.dismiss();
		}

		catch (Throwable e)
		{

		}
	}

	private void showErrorDialog()
	{
		// A screen already left has no activity to show the toast in.
		if (getActivity() == null) return;
		Toast.makeText(getActivity(), "Error connecting to the server...", Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Both branches run GetDataTask; offline, the feed request fails through onFailure and the
		// reload still shows the stored rows.
		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(getActivity()).isInternetOn();
		if (hasConnection)
		{
			// pull data
			new GetDataTask().execute();
		}

		else
		{
			Toast.makeText(getActivity(), "No connection found...", Toast.LENGTH_SHORT).show();
			new GetDataTask().execute();
		}
	}

	/**
	 * The order is: onPreExecute sends the request, doInBackground waits, and onPostExecute
	 * reloads and ends the refresh animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]>
	{

		@Override
		protected void onPreExecute()
		{
			// getTopLoad only queues an asynchronous request; started here, on the main thread, its
			// answer is handled there too.
			getTopLoad();
		}

		@Override
		protected String[] doInBackground(Void... params)
		{
			try
			{
				// The 10 second sleep is a fixed wait before onPostExecute reads the database, and
				// a later response only shows up on the next reload.
				Thread.sleep(10000);

			}

			catch (InterruptedException e)
			{

			}
			return null;

		}

		@Override
		protected void onPostExecute(String[] result)
		{
			// retrieve from the db
			retrieveFromDB();
			adapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// List positions are one ahead of jokeID, so position 1 opens jokeID index 0.
		actualListView.setItemChecked(position, true);

		// update the database
		dbHelper.updateIsRead(jokeID.get(position - 1));

		Intent intent = new Intent(getActivity(), ViewJokeActivity.class);
		intent.putExtra("id", jokeID.get(position - 1));
		intent.putExtra("activityId", "0");
		intent.putExtra("position", position - 1);
		// The whole id list and the index go to ViewJokeActivity alongside the chosen id.
		intent.putStringArrayListExtra("ids", jokeID);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Example: first visible 20 with 10 visible gives 30; with totalItemCount 30 the end is
		// reached and a load is considered.
		int loadedItems = firstVisibleItem + visibleItemCount;

		// detect end scrolling...
		if ((loadedItems == totalItemCount) && (isloading == false) && (totalItemCount != 0))
		{
			boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(getActivity()).isInternetOn();
			if (hasConnection)
			{
				// Paging stops when exactly one joke is held, or when jokeID already holds all
				// size rows of the table.
				if ((jokeID.size() == 1) || (jokeID.size() == size))
				{
					// do nothing
				}

				else
				{
					// The limit grows before the request, for example from 30 to 60, and isloading
					// blocks new requests until the request finishes.
					limitDB += 30;
					isloading = true;

					// getPreviousJokes
					getPreviousJokes(String.valueOf(jokeID.size() + 1), String.valueOf(limitDB));
				}
			}

			else
			{
				// Offline, a limit above the stored count means no more rows: size 50 with limitDB
				// 60 shows the toast, while size 100 with limitDB 60 grows the limit to 90 and
				// re-reads.
				if (limitDB > size)
				{
					Toast.makeText(getActivity(), "No connection found...", Toast.LENGTH_SHORT).show();
				}
				else
				{
					limitDB += 30;

					// fetch from database
					retrieveFromPrevDB();
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	void showDialog()
	{
		DialogFragment newFragment = MyAlertDialogFragment.newInstance();
		newFragment.show(getFragmentManager(), "dialog");
	}

	public static class MyAlertDialogFragment extends SherlockDialogFragment
	{

		public static MyAlertDialogFragment newInstance()
		{
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle bundle)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Item 2, "Top Jokes", has no case below, so choosing it only closes the dialog and
			// leaves the current screen in place.
			CharSequence[] items = { "Categories", "Most Recent", "Top Jokes" };
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
					case 0:
						Intent intent = new Intent(getActivity(), CategoriesActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;

					case 1:
						Intent intent2 = new Intent(getActivity(), SubMainActivity.class);
						intent2.putExtra("id", "0");
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent2);
						break;

					}
				}
			});
			AlertDialog dialog = builder.create();
			return dialog;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			// progressDialog is created in onActivityCreated; the catch also covers a stop that
			// happens before it exists.
			progressDialog.cancel();
		}

		catch (Throwable t)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (dbHelper != null)
		{
			// The helper is closed only in onDestroy here.
			dbHelper.closeDB();
		}
	}

}
