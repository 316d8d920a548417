/*
 * Shows the signed-in user's own jokes as a list. onCreate sets up the views and calls checkUser,
 * which opens a cancellable progress dialog and reads the current user ID from the local database.
 * With no ID it shows a sign-in prompt that leads to ProfileActivity. Otherwise it asks the server
 * for the user's jokes and stores the response locally. When the request ends, setData reads the
 * flagged rows back, binds them to the list and closes the dialog. The jokeID list mirrors the
 * list rows, so a tapped position opens ViewJokeActivity for that joke.
 */
package com.zenlato.d_originaljokes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.adapter.JokesListAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.interfaces.Joke;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.util.ArrayList;

public class MyJokesActivity extends SherlockListActivity implements DBConstants {

	private Context mContext = this;
	private DatabaseHelper dbHelper;
	/**
	 * Joke ids in the same order as the adapter's rows, so a clicked list position indexes
	 * straight into this list.
	 */
	private ArrayList<String> jokeID;
	private TextView titleText;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jokes);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		dbHelper = new DatabaseHelper(this);
		titleText = (TextView)findViewById(R.id.titleBarText);
		titleText.setText("MY JOKES");
		jokeID = new ArrayList<String>();
		
		checkUser();
	}

	private void checkUser(){
		SingletonProgressDialog.show(mContext, "Loading data...");
		SingletonProgressDialog.makeCancellable();
		String currentUserID = dbHelper.getCurrentUserID();
		// With an empty ID no request is made, so the dialog must be dismissed here; no network
		// callback will do it.
		if (currentUserID.equals("")) {
			showDialog();
			SingletonProgressDialog.dismiss();
		} else {
			getJokesList(currentUserID);
		}
	}
	

	private void getJokesList(String id) {
		JokeQuoteAsyncHttpClient.jokesOfUser(id, new AsyncHttpResponseHandler() {
			@Override public void onStart() {}
			@Override public void onFailure(Throwable error, String content) {}

			@Override public void onSuccess(String content) {
				dbHelper.insertJokesJSONSearch(content);
			}

			// onFinish runs after success or failure, so the list is still built from whatever
			// rows are already stored locally when the request fails.
			@Override public void onFinish() {
				setData();
				System.gc();
			}
		},"0", "30");
	}

	private void setData() {

		ArrayList<Joke> jokes = new ArrayList<Joke>();
		// Keeps rows flagged is_myjoke='1', highest rating first, newest date_created breaking
		// ties, capped at 30 rows.
		Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes WHERE "
				+ "is_myjoke='1' " 
				+ "ORDER BY rating DESC, " 
				+ "date_created DESC LIMIT 30" );
		
		// Each row appends its id to jokeID and its Joke to jokes in the same step, keeping both
		// lists aligned by index.
		while (cursor.moveToNext()) {
			Joke joke = new Joke(); 
			jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
			joke.title = cursor.getString(cursor.getColumnIndex("title"));
			joke.joke = cursor.getString(cursor.getColumnIndex("joke"));
			joke.author = cursor.getString(cursor.getColumnIndex("author"));
			joke.dateCreated = cursor.getString(cursor.getColumnIndex("date_created"));
			joke.rating = cursor.getString(cursor.getColumnIndex("rating"));
			joke.crating = cursor.getString(cursor.getColumnIndex("crating"));
			jokes.add(joke);
		}
		cursor.close();	
								
		JokesListAdapter adapter = new JokesListAdapter(MyJokesActivity.this, jokes);
		adapter.notifyDataSetChanged();
		setListAdapter(adapter);
		SingletonProgressDialog.dismiss();
	}


	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(MyJokesActivity.this, ViewJokeActivity.class);
		// The position from the ListView is the index into jokeID filled by setData; "activityId"
		// "2" tells ViewJokeActivity which screen opened it.
		intent.putExtra("id", jokeID.get(position));
		intent.putExtra("activityId", "2");
		startActivity(intent);
	}

	private void showDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Authentication");
		alertDialogBuilder.setMessage("You should sign-up or sign-in to use this feature...")
		.setCancelable(true)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Intent intent = new Intent(MyJokesActivity.this, ProfileActivity.class);
				startActivity(intent);
				// finish removes this screen from the back stack, so leaving the profile screen
				// does not return to an empty jokes list.
				finish();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		super.onStop();
		// Cancels the shared progress dialog so it does not outlive the screen.
		SingletonProgressDialog.cancel();	
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	/**
	 * Closes the database and opens MainActivity with CLEAR_TOP and id "0" instead of the default
	 * back behaviour; if MainActivity is lower in the task, CLEAR_TOP removes this screen above
	 * it.
	 */
	@Override public void onBackPressed() {
		if (dbHelper != null) {
			dbHelper.closeDB();	
		}
		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.putExtra("id", "0");
		startActivity(mainIntent);
	}

	/**
	 * Also closes the helper here, covering exits that never go through onBackPressed.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.closeDB();	
		}
	}
}
