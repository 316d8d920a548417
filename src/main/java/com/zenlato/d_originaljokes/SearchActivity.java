package com.zenlato.d_originaljokes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.interfaces.Joke;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.util.ArrayList;

/**
 * Lists local jokes matching a search term and pages through more of them as the user scrolls to
 * the bottom.
 */
public class SearchActivity extends SherlockListActivity implements DBConstants , AbsListView.OnScrollListener{
	private TextView titleText;
	private DatabaseHelper dbHelper;
	private ArrayList<Joke> list = new ArrayList<Joke>();
	/**
	 * These parallel lists share one index per joke, and all of them grow together only for ids
	 * not already in jokeID.
	 */
	private ArrayList<String>  jokeID, jokeTitle = new ArrayList<String>(), jokeContent = new ArrayList<String>(), 
			jokeAuthor = new ArrayList<String>(), jokeDate = new ArrayList<String>(), jokeRating = new ArrayList<String>(),
			jokeRead = new ArrayList<String>(), jokecRating = new ArrayList<String>();
	private JokeAdapter adapter;
	private Context mContext = this;
	private String currentUserID;
	/**
	 * This is static, so a search opened without a "query" extra reuses the previous term.
	 */
	private static String query;
	private Tracker tracker;
//	limit and id for infinite scrolling
	public static int limitDB = 50;
	/**
	 * Holds the row count of the last retrieveFromDB read, which the offline paging check uses.
	 */
	private static int size  = 0;
	boolean isloading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jokes);
		
		//-----ACTION BAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		//----EASY TRACKER
		EasyTracker.getInstance(). setContext(this);;
		EasyTracker.getTracker().sendView("Search Screen");
		tracker = EasyTracker.getTracker();
		
		titleText = (TextView) findViewById(R.id.titleBarText);
		jokeID = new ArrayList<String>();
		//Intent from main activity search
		Bundle extras = getIntent().getExtras(); 
        if (extras != null) { 
        	query = extras.getString("query");
        	} 
		
		//local db helper
		dbHelper = new DatabaseHelper(this);
		currentUserID = dbHelper.getCurrentUserID();
		// Without a stored user, "0" is sent as the user id.
		if(currentUserID.equals("")){
			currentUserID = "0";
		}
		retrieveFromDB(query);
		//pagetitle
		titleText.setText("SEARCH: " + query);
		//ga
		tracker.sendEvent("Search", "Most Search Keywords", query+"", 0L);
		getListView().setOnScrollListener(this);
		// setting black line as list separator
		getListView().setDivider(new ColorDrawable(Color.BLACK));
		getListView().setDividerHeight(2);
		
	}
	
	/**
	 * Server search function - accepts json and dumps into local db
	 * clears the list to prevent repeating data during infinite scrolling
	 * Server gets id - start, limit - end 
	 * if json data is null, display message
	 */
	public void searchContent(){
		list.clear();
		
		JokeQuoteAsyncHttpClient.searchJokes(currentUserID, query, new AsyncHttpResponseHandler(){
			@Override
			public void onStart(){
			}

			@Override
			public void onSuccess(String jsonData) {
				// A null body counts as a connection error, while "[]" is still stored but means
				// no matches.
				if(jsonData != null){
				dbHelper.insertJokes(jsonData);
					if(jsonData.equals("[]"))
					Toast.makeText(getApplicationContext(), "No result found.", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "Error connecting to the server.", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(Throwable e,String jsonData){
				Toast.makeText(getApplicationContext(), "Error connecting to the server.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish(){
				// onFinish runs after both success and failure, so the list is reloaded from the
				// local db either way.
				System.gc();
				retrieveFromDB(query);
			}
		},"0","50");
		
	}
	
	/**
	 * This will get each joke from local db and display as list view
	 * @param query
	 */
	private void retrieveFromDB(String query){
		// escape single quotes so the search term stays inside the SQL literal
		String key = query == null ? null : query.replace("'", "''");
		// Single quotes are doubled, but % and _ in the term still act as LIKE wildcards, and a
		// null query matches the text "null". Unread jokes sort first, then higher ratings.
		Cursor cursor = dbHelper.executeSQL(
				"SELECT * FROM jokes WHERE (title LIKE '%" + key + "%' " +
						"OR author LIKE '%" + key + "%' " +
						"OR joke LIKE '%" + key + "%') " + 
						" ORDER BY is_read ASC, rating DESC LIMIT "+limitDB+"");
		while(cursor.moveToNext()){
			// Each read starts from the top again, so rows already shown are skipped by id.
			if(!jokeID.contains(cursor.getString(cursor.getColumnIndex("id")))){
			jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
			jokeTitle.add(cursor.getString(cursor.getColumnIndex("title")));
			jokeContent.add(cursor.getString(cursor.getColumnIndex("joke")));
			jokeAuthor.add(cursor.getString(cursor.getColumnIndex("author")));
			jokeDate.add(cursor.getString(cursor.getColumnIndex("date_created")));
			jokeRating.add(cursor.getString(cursor.getColumnIndex("rating")));
			jokeRead.add(cursor.getString(cursor.getColumnIndex("is_read")));
			jokecRating.add(cursor.getString(cursor.getColumnIndex("crating")));
			}
		}
		
		// This counts every row read, not only newly added ones, so a read of 50 rows with 50
		// already shown still gives 50.
		size = cursor.getCount();
		cursor.close();
		// setAdapter resets the list to the top, so the first visible row is restored after it.
		int currentPosition = getListView().getFirstVisiblePosition();
		adapter = new JokeAdapter(this, jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);
		getListView().setAdapter(adapter);
		adapter.notifyDataSetChanged();
		getListView().setSelectionFromTop(currentPosition, 0);
		if(size == 0)
			Toast.makeText(getApplicationContext(), "No result found.", Toast.LENGTH_SHORT).show();
		// Dismisses the dialog that getPreviousJokes shows in onStart.
		SingletonProgressDialog.dismiss();
	}
	
	/**
	 * This call searchJoke with different start and limit id
	 * @param start - joke id to start; 
	 * @param limit - joke id to end
	 **/
	private void getPreviousJokes(String start, String limit){
		
		JokeQuoteAsyncHttpClient.searchJokes(currentUserID, query, new AsyncHttpResponseHandler(){
			@Override
			public void onStart(){
				SingletonProgressDialog.show(mContext, "Loading previous...");
			}

			@Override
			public void onSuccess(String jsonData) {
				if(jsonData != null){
					dbHelper.insertJokes(jsonData);
				}else{
					Toast.makeText(getApplicationContext(), "Error connecting to the server.", Toast.LENGTH_SHORT).show();
				}
			}

			// A failure takes the raised limit back, so the next scroll asks again; onFinish still
			// reloads from the local db.
			@Override
			public void onFailure(Throwable e, String jsonData){
				limitDB -= 50;
				Toast.makeText(getApplicationContext(), "Error connecting to the server.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish(){
				System.gc();
				retrieveFromDB(query);
				
			}
		},start, limit);

	}
	
	/**
	 * retrieves jokes from db to be displayed in the list whenever there is no connection
	 */
	private void retrieveFromPrevDB(){
		// escape single quotes so the search term stays inside the SQL literal
		String key = query == null ? null : query.replace("'", "''");
		// Unlike retrieveFromDB, this read does not match author and orders by rating, then date.
		Cursor cursor = dbHelper.executeSQL(
				"SELECT * FROM jokes WHERE (title LIKE '%" + key + "%' " +
						"OR joke LIKE '%" + key + "%') " + 
						" ORDER BY rating DESC, date_created DESC LIMIT "+limitDB+"");
		while(cursor.moveToNext()){
			if(!jokeID.contains(cursor.getString(cursor.getColumnIndex("id")))){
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
		size = cursor.getCount();
		cursor.close();
		
		// The first visible row is saved before the adapter is replaced, then restored one row
		// further down.
		int currentPosition = getListView().getFirstVisiblePosition();
		adapter = new JokeAdapter(this, jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);
		getListView().setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		getListView().setSelectionFromTop(currentPosition+1, 0);
		SingletonProgressDialog.dismiss();
	}
	@Override
	public void onScroll(AbsListView view, int first, int count, int total) {
		int lastInScreen = first+count;
		 // Fires only when the last row is on screen and the list is not empty.
		 if(lastInScreen == total && !isloading && total !=0){
			 //cals function to load next jokes
			 boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
			 if(hasConnection){
				 if(jokeID.size() != 1)
					 if(jokeID.size() >= limitDB){
						 limitDB += 50;
						 getPreviousJokes(String.valueOf(jokeID.size()+1),"30");
	 			}
			 }else{
				// When the last local read returned fewer rows than limitDB, no more local rows
				// exist. For example, 30 rows against a limit of 50 shows the toast.
				if(limitDB > size){
					Toast.makeText(this, "No connection found...", Toast.LENGTH_SHORT).show();
				}
				else{
					limitDB += 50;
					retrieveFromPrevDB();
				}
			}
		 }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * opens ViewJokesActivity upon item click to 
	 * its parent pos in list view
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		// The joke is marked read before it opens, which moves it down the next time results are
		// ordered.
		dbHelper.updateIsRead(jokeID.get(position));
		Intent intent = new Intent(this, ViewJokeActivity.class);
		intent.putExtra("id", jokeID.get(position));
		intent.putExtra("position", position);
		intent.putExtra("query", query);
		intent.putExtra("activityId","4");
		// The full id list is passed so the viewer can move between results.
		intent.putStringArrayListExtra("ids", jokeID);
		startActivity(intent);
	}
	
	//---EASYTRACKER START - ANALYTICS
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(). activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	//---ACTIONBAR BUTTONS
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {   
	    case android.R.id.home:
            //This is called when the Home (Up) button is pressed in the Action Bar.
            onBackPressed();
            break;

	    }
	    return true;
	}
	
	@Override
	public void onBackPressed(){
		// This does not call super. Leaving depends on CLEAR_TOP bringing back MainActivity.
		if(dbHelper != null){
			dbHelper.closeDB();
		}
		Intent mainIntent = new Intent (getApplicationContext(), MainActivity.class);
	    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    mainIntent.putExtra("id", "0");
	    startActivity(mainIntent);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(dbHelper != null){
			dbHelper.closeDB();
		}
	}
}
