/*
 * Shows the jokes marked favorite in the local jokes table (is_favorite = '1'), ordered by is_read
 * ascending and then by newest date_created, capped by limitDB. onCreate opens the database and
 * shows a loading dialog, and onActivityCreated does the first read. Each read appends only ids
 * not yet in jokeID to eight parallel lists, then rebuilds the adapter. Reaching the list bottom
 * raises limitDB by 30 and, online, requests favorites from the server and stores them before
 * rereading; offline, it rereads only while the limit does not exceed the stored favorite count.
 * Tapping a row marks it read and opens the joke viewer with the whole id list.
 */
package com.zenlato.d_originaljokes.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.ViewJokeActivity;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.util.ArrayList;

/**
 * A generic Fragment that contains a Listview that is populated from a corresponding SQLite Database table.
 * This Fragment also has an onScroll feature that dynamically loads more items to the ListView as it scrolls to the end
 */
public class FavoritesFragment extends SherlockListFragment implements DBConstants, AbsListView.OnScrollListener{
	
	/**
	 * The list's empty view. retrieveFromDB sets it to "Empty" while no favorites are loaded and
	 * clears it otherwise.
	 */
	private TextView empty;
	/**
	 * The context icon view from the title bar, hidden in onActivityCreated.
	 */
	private android.widget.ImageView context;
	private DatabaseHelper dbHelper;
	/**
	 * Parallel lists: index i of each list holds one field of the same joke, and jokeID also
	 * serves for deduplication and for clicks.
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
	 * Rebuilt over the same lists on every read.
	 */
	JokeAdapter jAdapter;
	private TextView text;
	/**
	 * Static and shared by every instance; it starts at 30, rises by 30 per page, and nothing here
	 * sets it back.
	 */
	public static int limitDB = 30;
	/**
	 * Shown in onCreate and dismissed after the first retrieveFromDB; older-page loads use
	 * SingletonProgressDialog instead.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read from the database in onCreate and sent with every favorites request.
	 */
	private String currentUserID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.activity_fave_jokes, null);
		text = (TextView) layout.findViewById(R.id.titleBarText);
		// android.R.id.empty is the id a ListFragment uses for the view shown when the list has no
		// rows.
		empty = (TextView) layout.findViewById(android.R.id.empty);
		context = (ImageView) layout.findViewById(R.id.contextIcon);
		return layout;
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		text.setText("FAVORITES");
		
		EasyTracker.getInstance().setContext(getActivity());

        EasyTracker.getTracker().sendView("Favorites Screen");
		
		// INVISIBLE hides the icon but keeps its space in the title bar.
		context.setVisibility(View.INVISIBLE);
		
        getListView().setDivider(new ColorDrawable(Color.BLACK));
        getListView().setDividerHeight(2);
        
        // The listener is attached before the first read, so paging works as soon as rows appear.
        getListView().setOnScrollListener(this);
        retrieveFromDB();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // onCreate runs before onActivityCreated, so the helper and the dialog exist when the
		 // first read happens.
		 dbHelper = new DatabaseHelper(getActivity());
		 
		 progressDialog = new ProgressDialog(getActivity());
			

			// Any failure in showing the dialog is ignored, so onCreate still reads the user id.
			try {
				progressDialog.setMessage("Loading data...");
				progressDialog.show();
			} catch (Throwable e) {
			}

			currentUserID = dbHelper.getCurrentUserID();
				
	}
	
	 /**
	  * Asks the server for this user's favorites. A non-empty answer is stored, and an empty one
	  * triggers a reread of the database.
	  */
	 private void favoritesFeed() {

	        JokeQuoteAsyncHttpClient.favoriteJokes(currentUserID,
	                new AsyncHttpResponseHandler() {

	                    @Override
	                    public void onStart() {
	                    }

	                    @Override
	                    public void onSuccess(String response) {
	                        // A null, empty or "[]" body counts as no favorites; any other body is
	                        // stored but not read back here.
	                        if (response != null && !response.equals("") && !response.equals("[]")) {
	                            dbHelper.insertJokesJSONFavorites(response, currentUserID);
	                        } else {
	                            retrieveFromDB();
	                        }
	                    }

	                    @Override
	                    public void onFailure(Throwable error, String content) {
	                    }

	                    @Override
	                    public void onFinish() {

	                        System.gc();

	                    }

	                });
	    }
	 
	 /**
	  * Fills the lists from the favorites query and toggles the empty view; any Throwable inside
	  * is caught and ignored.
	  */
	 private void retrieveFromDB() {
			try {
			  //query database with fetched data
			   Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes WHERE is_favorite ='1' ORDER BY is_read ASC, date_created DESC LIMIT " + limitDB);
		
		            // place database contents to arrays
		            while (cursor.moveToNext()) {
		                // Appends only ids not seen yet, so rereads with a larger limit add only
		                // the new rows.
		                if (!jokeID.contains(cursor.getString(cursor
		                        .getColumnIndex("id")))) {
		                    jokeID.add(cursor
		                            .getString(cursor.getColumnIndex("id")));
		                    jokeTitle.add(cursor.getString(cursor
		                            .getColumnIndex("title")));
		                    jokeContent.add(cursor.getString(cursor
		                            .getColumnIndex("joke")));

		                    String author = cursor.getString(cursor
		                            .getColumnIndex("author"));
		                    
		                    // Every occurrence of "XYFB" is removed from the author before it is
		                    // shown.
		                    if (author.contains("XYFB")) {
		                    	jokeAuthor.add(author.replace("XYFB", ""));
		                    } else {
		                    	jokeAuthor.add(author);
		                    }
		                    
		                    jokeDate.add(cursor.getString(cursor
		                            .getColumnIndex("date_created")));
		                    jokeRating.add(cursor.getString(cursor
		                            .getColumnIndex("rating")));
		                    jokecRating.add(cursor.getString(cursor
		                            .getColumnIndex("crating")));
		                    jokeRead.add(cursor.getString(cursor
		                            .getColumnIndex("is_read")));

		                }
		            }

		            // Closed before the adapter is built; the lists already hold the values.
		            cursor.close();

		            // initialize adapters
		            jAdapter = new JokeAdapter(getActivity(), jokeTitle,
		            		jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
		                    jokecRating);
		            // Setting a new adapter resets the scroll position, which this first fill does
		            // not restore.
		            getListView().setAdapter(jAdapter);
		            jAdapter.notifyDataSetChanged();
		            
		            try {
						// The loading dialog from onCreate ends here whether or not rows were
						// found; failures are ignored.
						progressDialog.dismiss();
					} catch (Throwable e) {
					}

					// The lists only grow, so once one favorite is loaded, the empty text stays
					// hidden.
					if (jokeID.size() == 0) {
						empty.setText("Empty");
						empty.setVisibility(View.VISIBLE);
					} else {
						empty.setText("");
						empty.setVisibility(View.INVISIBLE);
					}
		        } catch (Throwable e) {

				}
		}
	 
	    /**
	     * Requests one page window of favorites. onScroll passes jokeID.size() + 1 and the raised
	     * limitDB; for example, 30 ids and limitDB 60 send "31" and "60".
	     */
	    private void getPreviousJokes(final String start, final String limit) {

	        JokeQuoteAsyncHttpClient.favoriteJokes(currentUserID, new AsyncHttpResponseHandler() {

	                    @Override
	                    public void onStart() {
	                        // The shared dialog stays up until retrieveFromPrevDB cancels it.
	                        SingletonProgressDialog.show(getActivity(),
	                                "Loading previous");

	                    }

	                    @Override
	                    public void onSuccess(String response) {

	                        if (response != null) {
	                            // Stores any non-null body; only onFinish reads it back.
	                            dbHelper.insertJokesJSONFavorites(response, currentUserID);
	                        }

	                    }

	                    @Override
	                    public void onFailure(Throwable error, String content) {

	                    }

	                    @Override
	                    public void onFinish() {

	                        // Rereads after success or failure, which also cancels the shared
	                        // dialog.
	                        retrieveFromPrevDB();

	                    }

	                }, start, limit);

	    }
	    
	    /**
	     * Same query as retrieveFromDB, but it keeps the scroll position and cancels the shared
	     * dialog instead of toggling the empty view.
	     */
	    private void retrieveFromPrevDB() {
			try {
			  //query database with fetched data
			   Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes WHERE is_favorite ='1' ORDER BY is_read ASC, date_created DESC LIMIT " + limitDB);
	
	            // place database contents to arrays
	            while (cursor.moveToNext()) {
	                if (!jokeID.contains(cursor.getString(cursor
	                        .getColumnIndex("id")))) {
	                    jokeID.add(cursor
	                            .getString(cursor.getColumnIndex("id")));
	                    jokeTitle.add(cursor.getString(cursor
	                            .getColumnIndex("title")));
	                    jokeContent.add(cursor.getString(cursor
	                            .getColumnIndex("joke")));
	                    // Strips "XYFB" on the same chained call that reads the author.
	                    jokeAuthor.add(cursor.getString(cursor
	                            .getColumnIndex("author")).replace("XYFB", ""));
	                    jokeDate.add(cursor.getString(cursor
	                            .getColumnIndex("date_created")));
	                    jokeRating.add(cursor.getString(cursor
	                            .getColumnIndex("rating")));
	                    jokecRating.add(cursor.getString(cursor
	                            .getColumnIndex("crating")));
	                    jokeRead.add(cursor.getString(cursor
	                            .getColumnIndex("is_read")));

	                }
	            }

	            cursor.close();
	            
	            	// Read before the adapter is replaced, because the new adapter resets the
	            	// scroll position.
	            	int currentPosition = getListView().getFirstVisiblePosition();

		                // Initialize the adapter
		            jAdapter = new JokeAdapter(getActivity(), jokeTitle,
		            		jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
		                    jokecRating);

		            // set adapters to listview
		            getListView().setAdapter(jAdapter);
		            jAdapter.notifyDataSetChanged();
		            // Example: if row 20 was first visible, the selection goes to row 21 with a
		            // top offset of 0.
		            getListView().setSelectionFromTop(currentPosition + 1, 0);
		            // dismiss progress dialog
		            SingletonProgressDialog.cancel();
		        } catch (Throwable e) {

		        }

		}
	
	/**
	 * Here list positions map straight to jokeID indices, with no offset.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//tick the list item
		getListView().setItemChecked(position, true);
		//update read flag
		dbHelper.updateIsRead(jokeID.get((position)));
		//creating intent
        Intent OpenView = new Intent(getActivity(), ViewJokeActivity.class);
        // The viewer gets the clicked id, its index, a "favorites" name and the whole id list.
        OpenView.putExtra("id", jokeID.get((position)));
        OpenView.putExtra("position", (position));
        OpenView.putExtra("name", "favorites");
        OpenView.putExtra("activityId", "5");
        OpenView.putStringArrayListExtra("ids", jokeID);
        startActivity(OpenView);
		
		
		
	}
	
	/**
	 * Checked in onScroll before any load is started.
	 */
	boolean isloading = false;
	/**
	 * Static count of stored favorite ids, refreshed on each bottom hit.
	 */
	private static int size = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Equals totalItemCount only while the last row is on screen.
		final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            // An empty list never triggers paging.
            if (!isloading && totalItemCount != 0) {

                // Read on every bottom hit, as the stored favorites count.
                size = dbHelper.getAllFavoriteOrMyJokeIds("is_favorite").size();

                // check for internet
                boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(
                        getActivity()).isInternetOn();
                if (hasConnection) {

                    // Requests more only when the loaded rows filled the current limit. Example:
                    // 30 ids with limitDB 30 gives limitDB 60 and a request for "31" and "60";
                    // with 25 ids, no request is made.
                    if (jokeID.size() != 1 && (jokeID.size() >= limitDB)) {

                        limitDB += 30;

                        getPreviousJokes(String.valueOf((jokeID.size() + 1)),
                                String.valueOf(limitDB));

                    }
                } else {

                    // Example: 45 stored favorites and limitDB 30 gives a reread at 60; on the
                    // next hit 60 > 45, so only the toast shows.
                    if (limitDB > size) {
                        Toast.makeText(getActivity(), "No connection found...", Toast.LENGTH_SHORT).show();

                    } else {
                        // retrieve data from db
                        limitDB += 30;
                        // Rereads the database with the raised limit before onScroll returns.
                        retrieveFromPrevDB();

                    }

                }
            }
        }
     
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A transparent cache color hint keeps the list background visible while scrolling.
		// Single choice lets setItemChecked mark one row at a time.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Paired with activityStop in onStop, so the tracker counts time on this screen.
		EasyTracker.getInstance().activityStart(getActivity());
	
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(getActivity());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    // dbHelper is null when onCreate never ran.
	    if (dbHelper != null) {
	       dbHelper.closeDB();
	    }
	}

}
