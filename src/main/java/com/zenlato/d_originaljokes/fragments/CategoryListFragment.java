/*
 * Shows the jokes of one category in a pull-to-refresh list read from the local jokes table; the
 * category comes from the "catname" and "catid" extras of the hosting activity's intent. On start
 * it reads a stored count for the category. If there is none and a connection exists, it first
 * asks the server for the count and stores it; otherwise it reads the database at once. Each read
 * matches the category name against the tags column, capped at limitDB rows, and appends only ids
 * not yet in jokeID, so eight parallel lists stay aligned index by index. Reaching the list bottom
 * raises limitDB by 50 and either fetches an older page from the server into the database or,
 * offline, just rereads the database.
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

/**
 * A generic Fragment that contains a Listview that is populated from a
 * corresponding SQLite Database table. This Fragment also has an onScroll
 * feature that dynamically loads more items to the ListView as it scrolls to
 * the end
 */
public class CategoryListFragment extends SherlockListFragment implements
        DBConstants, AbsListView.OnScrollListener {

    /**
     * Created in onActivityCreated and closed in onDestroy; every read, count lookup and insert
     * goes through it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Parallel lists: index i of each list holds one field of the same joke. jokeID also drives
     * deduplication and the click handler, so all eight must grow together.
     */
    private ArrayList<String> jokeID = new ArrayList<String>();
    private ArrayList<String> jokeTitle = new ArrayList<String>();
    private ArrayList<String> jokeContent = new ArrayList<String>();
    private ArrayList<String> jokeAuthor = new ArrayList<String>();
    private ArrayList<String> jokeDate = new ArrayList<String>();
    private ArrayList<String> jokeRating = new ArrayList<String>();
    private ArrayList<String> jokecRating = new ArrayList<String>();
    private ArrayList<String> jokeRead = new ArrayList<String>();
    private JokeAdapter adapter;
    /**
     * Static, so every instance of this fragment shares it. onActivityCreated sets it to 50, each
     * page raises it by 50, and it is the LIMIT of both database queries.
     */
    public static int limitDB = 0;
    /**
     * Stored count for the category id. Online paging in onScroll stops once size equals it or
     * limitDB - 50 exceeds it; it stays 0 when no count could be read.
     */
    private int realSize = 0;

    // PullToRefresh Things
    private PullToRefreshListFragment mPullRefreshListFragment;
    /**
     * Comes from the nested pull-to-refresh fragment. actualListView is the ListView inside it,
     * which holds the adapter and the scroll listener.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;

    /**
     * Used as the substring in the tags LIKE match and for getSizeofJokesByCategory; currentCatId
     * keys the stored count and the server requests.
     */
    String currentCatName;
    String currentCatId;

    private TextView titleText;
    /**
     * Sent with every server request; an empty stored id is replaced by "0" in onActivityCreated.
     */
    private String currentUserID;
    /**
     * Used only by older-page loads: shown when the request starts, dismissed at the end of
     * retrieveFromPrevDB, and cancelled in onStop.
     */
    ProgressDialog progressDialog;
    private static final String TAG = "CategoryListFragment";
    /**
     * The context icon view from the title bar, hidden on this screen.
     */
    private android.widget.ImageView context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflated with no parent, so the layout params of the root are not resolved against the
    	// container.
    	View layout = inflater.inflate(R.layout.activity_jokes_fragment, null);

        titleText = (TextView) layout.findViewById(R.id.titleBarText);
        context = (ImageView) layout.findViewById(R.id.contextIcon);
		 // onActivityCreated reads the list view from this nested fragment, so the layout must
		 // declare a fragment with id frag_ptr_list.
		 mPullRefreshListFragment = (PullToRefreshListFragment)
		 getFragmentManager().findFragmentById(R.id.frag_ptr_list);

		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The tracker needs its context set before getTracker sends the screen view.
		EasyTracker.getInstance().setContext(getActivity());

        EasyTracker.getTracker().sendView("Jokes By Category Screen");
        // PullToRefresh Things
        
        mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
		// The scroll listener goes on the inner ListView, the one whose rows hold the jokes.
		actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setOnScrollListener(this);
        
        dbHelper = new DatabaseHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());

        // Get the extras from the Intent to determine the current category name
        Bundle extras = getActivity().getIntent().getExtras();
        // Without extras, both the name and the id stay null, and the title and queries then carry
        // the text null.
        if (extras != null) {
            currentCatName = extras.getString("catname");
            currentCatId = extras.getString("catid");
        }

        // display current category name
        titleText.setText("Category: " + currentCatName);

        // Get the current user id
        currentUserID = dbHelper.getCurrentUserID();

        // An empty stored user id becomes "0", so the requests still carry a value.
        if (currentUserID.equals("")) {
            currentUserID = "0";
        }
        
        // GONE, so the icon also gives up its space in the title bar.
        context.setVisibility(View.GONE);

        this.getListView().setDivider(new ColorDrawable(Color.BLACK));
        this.getListView().setDividerHeight(2);

        // initial limit
        limitDB = 50;

        // check if there is a saved record for the current category in the db
        count = dbHelper.getCurrentCatCount(currentCatId);

        // if there is, just retrieve it from db
        if (count > 0) {

            // A stored count already exists, so no server call is needed before the first read.
            realSize = count;
            retrieveFromDB();

        } else {
            // if there is none, check if there is a connection
            boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(
                    getActivity()).isInternetOn();

            // if there is...
            if (hasConnection) {

                // fetch the count
                JokeQuoteAsyncHttpClient.jokesCatCount(currentCatId,
                        new AsyncHttpResponseHandler() {

                            // Stores the server's count for this category id. A null body leaves
                            // the stored count as it was.
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                if (result != null) {
                                    dbHelper.updateCategories(result,
                                            currentCatId);
                                }
                            }

                            // onFinish runs after success and after failure, so the list is always
                            // filled from the database, with realSize taken from whatever count is
                            // stored by then.
                            @Override
                            public void onFinish() {
                                // get the count from the db
                                realSize = dbHelper
                                        .getCurrentCatCount(currentCatId);

                                // The first read happens only here, after the count request ends,
                                // so the list stays hidden until the server answers.
                                retrieveFromDB();
                                super.onFinish();
                            }

                        });

            } else {
                // Offline with no stored count, it reads whatever is already in the database and
                // realSize stays 0.
                retrieveFromDB();
            }

        }

    }

    // Fetch the jokes of the current category from the server and store them
    // in the db
    private void getTopLoad() {

        // Requests the category's jokes with no page window; its caller is
        // GetDataTask.doInBackground.
        JokeQuoteAsyncHttpClient.jokesByCategory(currentUserID, currentCatId,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        // insert into db the results
                        if (result != null) {
                            // Only stores the jokes; the list changes when onFinish calls
                            // retrieveFromDB.
                            dbHelper.insertJokes(result);
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // let the user know that the loading fails

                        if (response == null) {
                            // The error toast appears only when the failure carries no response
                            // body.
                            showErrorDialog();

                        }
                    }

                    @Override
                    public void onFinish() {

                        System.gc();
                        
                        // Rereads after success or failure, so rows stored earlier still show when
                        // the request fails.
                        retrieveFromDB();
                    }

                });

    }

    /**
     * Retrieve data to the listview and display it
     */
    private void retrieveFromDB() {
        // Any Throwable, from the query up to showing the list, is caught and ignored, so the list
        // keeps its previous contents.
        try {
            // escape quotes so the category name stays inside the literal
            String catName = currentCatName == null ? null
                    : currentCatName.replace("'", "''");

            // query database with fetched data
            Cursor cursor = dbHelper
                    .executeSQL("SELECT * FROM jokes WHERE tags LIKE '%"
                            + catName
                            + "%' ORDER BY is_read ASC, date_created "
                            + "DESC LIMIT " + limitDB);

            // place database contents to arrays
            while (cursor.moveToNext()) {
                // Appends only ids not seen yet, so a reread with a larger limit adds new rows at
                // the end. Example: with limitDB 50 the first read adds 50 ids; at 100 those 50
                // are skipped and up to 50 more are appended.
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

                    jokeAuthor.add(author);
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

            // Closed before the adapter is built; the lists already hold copies of the row values.
            cursor.close();

            // initialize adapters
            adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent,
                    jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);
            // A new adapter over the same lists replaces the old one on each read.
            actualListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            
            // Reveals the list in the pull-to-refresh fragment, which stays hidden until the first
            // read.
            mPullRefreshListFragment.setListShown(true);
        } catch (Throwable e) {
       
        }

    }

    // Fetch older jokes of the current category from the server, starting at
    // the given offset
    private void getPreviousJokes(final String start, final String limit) {

        // Asks the server for one page window. onScroll passes size + 1 and the raised limitDB;
        // for example, size 50 and limitDB 100 send "51" and "100".
        JokeQuoteAsyncHttpClient.jokesByCategory(currentUserID, currentCatId,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // Any failure in showing the dialog is ignored, so the request still goes
                        // out.
                        try {
                            progressDialog.setMessage("Loading Previous...");
                            progressDialog.show();
                        } catch (Throwable e) {
                          
                        }

                    }

                    @Override
                    public void onSuccess(String result) {
                        // insert into db the results
                        if (result != null) {
                            dbHelper.insertJokes(result);
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                    }

                    @Override
                    public void onFinish() {

                        System.gc();
                        // Cleared after success or failure, so the next bottom hit can request
                        // again.
                        isloading = false;
                        // The page just stored is read back from the database with the larger
                        // limitDB.
                        retrieveFromPrevDB();
                    }

                }, start, limit);

    }

    /**
     * Retrieve data to the listview and display it
     */
    private void retrieveFromPrevDB() {
        // Same query and deduplication as retrieveFromDB, but it also keeps the scroll position,
        // refreshes size and dismisses the progress dialog.
        try {
            // escape quotes so the category name stays inside the literal
            String catName = currentCatName == null ? null
                    : currentCatName.replace("'", "''");

            // query database with fetched data
            Cursor cursor = dbHelper
                    .executeSQL("SELECT * FROM jokes WHERE tags LIKE '%"
                            + catName
                            + "%' ORDER BY is_read ASC, date_created "
                            + "DESC LIMIT " + limitDB);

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
                    jokeAuthor.add(cursor.getString(cursor
                            .getColumnIndex("author")));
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

            // Get the current listview position to set the position
            int currentPosition = actualListView.getFirstVisiblePosition();

            // Initialize the adapter
            adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent,
                    jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);

            // set adapters to listview
            actualListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            
            try {
            	 // A failure in revealing the list is ignored, so the position restore and the
            	 // size refresh below still run.
            	 mPullRefreshListFragment.setListShown(true);
			} catch (Throwable e) {
			}
           
            // Setting a new adapter resets the scroll position, so it is restored one row past the
            // old first visible row. Example: row 12 first visible, so selection goes to 13 with a
            // top offset of 0.
            actualListView.setSelectionFromTop(currentPosition + 1, 0);
            // Looks up the stored count by category name, not id; onScroll compares this value
            // with realSize and limitDB.
            size = dbHelper.getSizeofJokesByCategory(currentCatName);

            // dismiss progress dialog
            progressDialog.dismiss();
        } catch (Throwable e) {
        

        }

    }

    private void showErrorDialog() {
        // A screen already left has no activity to show the toast in.
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), "Error connecting to the server...",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * List positions run one ahead of jokeID indices, so position p maps to jokeID.get(p - 1), and
     * position 0 has no joke index.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // tick the list item
        actualListView.setItemChecked(position, true);

        // update read flag
        dbHelper.updateIsRead(jokeID.get(position - 1));

        // creating intent
        Intent OpenView = new Intent(getActivity(), ViewJokeActivity.class);
        // The viewer gets the clicked id, its index in the list, the category and the whole id
        // list.
        OpenView.putExtra("id", jokeID.get((position - 1)));
        OpenView.putExtra("activityId", "3");
        OpenView.putExtra("catname", currentCatName);
        OpenView.putExtra("catid", currentCatId);
        OpenView.putExtra("position", (position - 1));
        OpenView.putStringArrayListExtra("ids", jokeID);
        startActivity(OpenView);
    }

    /**
     * Set when an online page request starts and cleared in that request's onFinish. Offline
     * rereads do not set it, because they finish before onScroll returns.
     */
    boolean isloading = false;
    /**
     * Stored joke count for the category name. Each older-page load refreshes it, and so does each
     * bottom hit offline.
     */
    int size = 0;
    /**
     * Stored count read in onActivityCreated; it seeds realSize when above zero.
     */
    int count = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // Equals totalItemCount only while the last row is on screen.
        final int lastItem = firstVisibleItem + visibleItemCount;
        // True while the last row is on screen. The callback repeats while it stays there, so a
        // page request sets isloading until its answer is handled.
        if (lastItem == totalItemCount) {
            if (!isloading) {

                // An empty list never triggers paging.
                if (totalItemCount != 0) {
                    // check for internet
                    boolean hasConnection = JokeQuoteAsyncHttpClient
                            .getInstance(getActivity()).isInternetOn();
                    if (hasConnection) {
                        // Example: realSize 120, size 50, limitDB 50. 50 differs from 1 and from
                        // 120, and 0 <= 120, so limitDB becomes 100 and the request asks for "51"
                        // and "100". size starts at 0, so the first request sends start "1".
                        if (size != 1 && size != realSize
                                && ((limitDB - 50) <= realSize)) {

                            limitDB += 50;
                            isloading = true;
                            getPreviousJokes(String.valueOf((size + 1)),
                                    String.valueOf(limitDB));

                        }
                    } else {

                        // Offline, the stored count decides the next step. Example: size 80 and
                        // limitDB 50 gives a reread at 100; on the next hit 100 > 80, so only the
                        // toast shows.
                        size = dbHelper.getSizeofJokesByCategory(currentCatName);
                        if (limitDB > size) {
                            Toast.makeText(getActivity(),
                                    "No connection found...", Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            // retrieve data from db
                            limitDB += 50;
                            // Rereads the database with the raised limit.
                            retrieveFromPrevDB();

                        }

                    }
                }
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Shows the navigation menu dialog under the tag "dialog".
     */
    void showDialog() {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Static nested class, so the fragment manager can recreate the dialog without an instance of
     * the outer fragment.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance() {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Item indices matter: 0 opens the categories screen, 1 opens the recent list, and 2
            // does nothing.
            CharSequence[] items = { "Categories", "Most Recent", "Top Jokes" };
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                    case 0:
                        // Categories screen
                        Intent i = new Intent(getActivity(),
                                CategoriesActivity.class);
                        // CLEAR_TOP finishes any activities above an existing CategoriesActivity
                        // in the task, instead of stacking a new copy.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        break;
                    case 1:
                        // Recent
                        Intent mostRecent = new Intent(getActivity(),
                                SubMainActivity.class);
                        mostRecent.putExtra("id", "0");
                        mostRecent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mostRecent);

                        break;
                    // No action is taken for this item; the dialog just closes.
                    case 2:
                        // top jokes
                        break;

                    default:
                        break;
                    }

                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Closes any older-page dialog still showing when the screen stops; failures are
            // ignored.
            progressDialog.cancel();
        } catch (Throwable e) {
        }

    }

    /**
     * Runs getTopLoad off the main thread, then waits 10 seconds before onPostExecute rereads the
     * database and ends the pull-to-refresh spinner.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                getTopLoad();

                // getTopLoad returns once the request is issued, so this fixed wait is the only
                // delay before onPostExecute.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            // The result is not read by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

            // Rereads the database, whose rows may include jokes stored by getTopLoad.
            retrieveFromDB();
            adapter.notifyDataSetChanged();

            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }

    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		 // dbHelper is null when onActivityCreated never ran.
		 if (dbHelper != null) {
	           dbHelper.closeDB();
	        }
	}
}
