/*
 * Shows the most recent jokes from the local jokes table in a pull-to-refresh list, and adds more
 * rows as the user scrolls to the bottom. Each read fills eight parallel lists, capped by a LIMIT
 * of limitDB, and those lists back a new JokeAdapter. When the last row is reached, onScroll
 * raises limitDB by 30; online it first fetches from the server through getPreviousJokes, whose
 * onFinish re-reads the table through retrieveFromPrevDB. Pull-to-refresh runs GetDataTask, which
 * starts getRecentLoad and re-reads the table after a pause. isloading blocks a second server page
 * request while one is open, and a header icon opens a menu for other screens.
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
import com.zenlato.d_originaljokes.MainActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.SubMainActivity;
import com.zenlato.d_originaljokes.ViewJokeActivity;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

import java.util.ArrayList;

/**
 * onActivityCreated registers this fragment as the refresh listener of the pull-to-refresh view
 * and as the scroll listener of its inner list.
 */
public class MostRecentFragment extends SherlockListFragment implements PullToRefreshBase.OnRefreshListener<ListView>, DBConstants, AbsListView.OnScrollListener {

    private static final String TAG = MostRecentFragment.class.getSimpleName();

    /**
     * Row cap for the SQL LIMIT in both table reads; it starts at 30 and grows by 30 per page.
     * Being static, it is shared by all instances and keeps its grown value when the fragment is
     * rebuilt.
     */
    public static int limitDB = 30;
    /**
     * Set from dbHelper.getJokeCount and compared in onScroll against the number of listed jokes to
     * decide whether to page further.
     */
    private static int size = 0;

    private DatabaseHelper dbHelper;

    private PullToRefreshListFragment mPullRefreshListFragment;
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private TextView titleText;
    private ImageView context;

    private JokeAdapter adapter;

    private String currentUserID;

    ProgressDialog progressDialog;

    /**
     * Parallel lists: index i of each one describes the same joke, so every append must go to all
     * eight together. jokeID also serves the duplicate check and the click lookup.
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
	 * Set when onScroll starts a server page request, and cleared in that request's onFinish.
	 */
	boolean isloading= false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent. The pull-to-refresh list fragment it holds is
        // looked up here and used in onActivityCreated.
        final View layout = inflater.inflate(R.layout.activity_recent_fragment, null);
        titleText = (TextView) layout.findViewById(R.id.titleBarText);
        context = (ImageView) layout.findViewById(R.id.contextIcon);

        mPullRefreshListFragment = (PullToRefreshListFragment) getFragmentManager().findFragmentById(R.id.recent_frag_ptr_list);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EasyTracker.getInstance().setContext(getActivity());
        EasyTracker.getTracker().sendView("Most Recent Jokes Screen");

        // Refresh events come back to onRefresh and scroll events to onScroll, because this
        // fragment is both listeners.
        mPullRefreshListView = mPullRefreshListFragment.getPullToRefreshListView();
        mPullRefreshListView.setOnRefreshListener(this);

        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setOnScrollListener(this);

        dbHelper = new DatabaseHelper(this.getActivity()
                .getApplicationContext());

        // The dialog must exist before retrieveFromDB runs, since that method dismisses it at the
        // end.
        progressDialog = new ProgressDialog(getActivity());

        titleText.setText(R.string.title_most_recent);

        currentUserID = dbHelper.getCurrentUserID();

        // A user with no stored ID is sent to the server as "0".
        if (currentUserID.equals("")) {
            currentUserID = "0";
        }

        context.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();

            }

        });

        // Initial fill: up to limitDB rows from the local table, before any network call.
        retrieveFromDB();
        getListView().setDivider(new ColorDrawable(Color.BLACK));
        getListView().setDividerHeight(2);

    }
    

    // SEND NETWORK REQUEST
    private void getRecentLoad() {

        // Fetches the latest feed for the user and stores it; unlike getPreviousJokes, it passes
        // no start or limit.
        JokeQuoteAsyncHttpClient.newJokesFeedTab(currentUserID, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }


            @Override
            public void onSuccess(String response) {

                if (response != null) {

                    // The response goes to the database helper to be stored; the list changes only
                    // when the table is read again.
                    dbHelper.insertJokes(response);



                }

            }

             
            @Override
            public void onFailure(Throwable error, String content) {

                // The error toast appears only when the failure carries no response body.
                if (content == null) {
                    showErrorDialog();
                }

            }

            @Override
            public void onFinish() {

                // Finishes this activity and opens SubMainActivity with id "0" rather than
                // updating this list in place; a screen already left is not opened again.
                if (getActivity() == null) return;
                getActivity().finish();

                Intent j = new Intent(getActivity(), SubMainActivity.class);
                j.putExtra("id", "0");
                startActivity(j);
                System.gc();

            }
        });

    }

    // RETRIEVE FROM THE DATABASE
    private void retrieveFromDB() {

        try {

            // Unread-first order: is_read ascending, then newest date_created first, capped at
            // limitDB rows.
            Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes ORDER BY is_read ASC, date_created DESC LIMIT " + limitDB);

            while (cursor.moveToNext()) {

                // Rows whose id is already listed are skipped, so re-reading with a larger LIMIT
                // only appends new ones. Example: if LIMIT 60 returns the 30 jokes already listed
                // plus 30 others, only those 30 are appended.
                if (!jokeID.contains(cursor.getString(cursor.getColumnIndex("id")))) {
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

            // A new adapter is built over the same lists on every read.
            adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);
            actualListView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            try {

                // Reveals the list. A failure here is caught on its own, so the count and dialog
                // steps below still run.
                mPullRefreshListFragment.setListShown(true);

            } catch (Throwable tE) {
            }

            // Refreshed after every load, here and in retrieveFromPrevDB, so onScroll compares
            // against the current count.
            size = dbHelper.getJokeCount("jokes");

            progressDialog.dismiss();

        } catch (Throwable tE) {

        }
    }

    // LOAD PREVIOUS JOKES FROM THE SERVER
    private void getPreviousJokes(String start, String limit) {

        // Makes the same feed call as getRecentLoad but adds start and limit. Example: with 30
        // jokes listed and limitDB just raised from 30 to 60, start is "31" and limit is "60".
        JokeQuoteAsyncHttpClient.newJokesFeedTab(currentUserID, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

                try {

                    progressDialog.setMessage("Loading Previous...");

                    progressDialog.show();

                } catch (Throwable tE) {
                }

            }

            @Override
            public void onSuccess(String response) {

                if (response != null) {

                    dbHelper.insertJokes(response);

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {

                if (content == null) {
                    showErrorDialog();
                }

            }

            @Override
            public void onFinish() {

                // onFinish follows success or failure, so isloading is cleared here and the table
                // is re-read with the raised limitDB either way.
                System.gc();
                isloading = false;
                retrieveFromPrevDB();

            }
        }, start, limit);

    }

    // RETRIEVE FROM PREV DATABASE
    private void retrieveFromPrevDB() {

        try {

            // Sorts is_read descending, the reverse of retrieveFromDB, then newest first. The same
            // id check keeps listed rows from being added twice.
            Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes ORDER BY is_read DESC, date_created DESC LIMIT " + limitDB);

            while (cursor.moveToNext()) {

                if (!jokeID.contains(cursor.getString(cursor
                        .getColumnIndex("id")))) {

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

            // Captured before the new adapter is set, because setting an adapter sends the list
            // back to the top. Example: if row 25 is first visible, row 26 is at the top
            // afterwards.
            int currentPosition = actualListView.getFirstVisiblePosition();

            adapter = new JokeAdapter(getActivity(), jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead, jokecRating);
            actualListView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            try {

                mPullRefreshListFragment.setListShown(true);

            } catch (Throwable tE) {
            }

            actualListView.setSelectionFromTop(currentPosition + 1, 0);
            size = dbHelper.getJokeCount("jokes");
            progressDialog.dismiss();

        } catch (Throwable tE) {
        }

    }

    // SHOW CONNECTION ERROR

    private void showErrorDialog() {
        // A screen already left has no activity to show the toast in.
        if (getActivity() == null) return;
        Toast.makeText(this.getActivity(),
                "Error connecting to the server...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs one pull-to-refresh cycle: the server call starts in onPreExecute, the background step
     * only waits, and onPostExecute re-reads the table and ends the refresh animation.
     */
    private class GetDataTask extends
            AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            // Started on the main thread, so its answer is handled there too.
            getRecentLoad();
        }

        @Override
        protected String[] doInBackground(Void... params) {

            try {

                // A fixed 10-second wait; after it the stored rows are read, whatever the network
                // call has done by then. The null result is not used.
                Thread.sleep(10000);

            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            retrieveFromDB();

            adapter.notifyDataSetChanged();

            // Ends the pull-to-refresh state; without this call the header keeps showing that it
            // is refreshing.
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        boolean connectionStatus = JokeQuoteAsyncHttpClient.getInstance(getActivity()).isInternetOn();

        // Both branches run the refresh task; when offline, the user is only warned first.
        if (connectionStatus) {
            new GetDataTask().execute();
        } else {
            Toast.makeText(MostRecentFragment.this.getActivity(), "No connection found...", Toast.LENGTH_SHORT).show();
            new GetDataTask().execute();
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        actualListView.setItemChecked(position, true);
        // List positions are one ahead of jokeID indexes: tapping position 3 marks and opens
        // jokeID index 2. The viewer also gets the full id list, that index and activityId "1".
        dbHelper.updateIsRead(jokeID.get(position - 1));
        Intent j = new Intent(getActivity(), ViewJokeActivity.class);
        j.putExtra("id", jokeID.get(position - 1));
        j.putExtra("activityId", "1");
        j.putExtra("position", position - 1);
        j.putStringArrayListExtra("ids", jokeID);
        startActivity(j);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With exactly one joke listed, no further server page is requested.
        int threshold = 1;

        int currentLastVisibleItem = firstVisibleItem + visibleItemCount;

        // True when the last row is on screen; totalItemCount != 0 leaves an empty list alone.
        // This callback fires on every scroll frame, so a page request sets isloading until its
        // answer is handled.
        if (currentLastVisibleItem == totalItemCount
                && !isloading && totalItemCount != 0) {

            boolean connectionStatus = JokeQuoteAsyncHttpClient.getInstance(getActivity()).isInternetOn();

            if (connectionStatus) {
                // Online paging needs the listed count to differ from both 1 and size. Example: 30
                // listed, size 75 and limitDB 30 give limitDB 60 and a request with start "31" and
                // limit "60".
                if (jokeID.size() != threshold && jokeID.size() != size) {

                    limitDB += 30;
                    isloading = true;
                    getPreviousJokes(String.valueOf(jokeID.size() + 1), String.valueOf(limitDB));

                }
            } else {
                // Offline, new rows can only come from the table. If limitDB already exceeds size,
                // a warning is shown; otherwise the limit grows by 30 and the table is re-read
                // right away. Example: size 90 and limitDB 60 give limitDB 90 and a re-read.
                if (limitDB > size) {
                    Toast.makeText(MostRecentFragment.this.getActivity(), "No connection found...", Toast.LENGTH_SHORT).show();
                } else {
                    limitDB += 30;
                    retrieveFromPrevDB();
                }
            }

        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    void showDialog() {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Header menu with three choices; it is a static class, so the system can rebuild it without
     * the enclosing fragment.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance() {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            CharSequence[] items = {"Top Jokes",
                    "Categories",  "Most Recent"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Choices 0 and 1 use FLAG_ACTIVITY_CLEAR_TOP, which closes the activities
                    // above the target if it is already in the task. Choice 2, Most Recent, falls
                    // to default and does nothing.
                    switch (item) {

                        case 0:

                            Intent i = new Intent(getActivity(), MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("id", "0");
                            startActivity(i);
                            break;

                        case 1:

                            Intent categoryIntent = new Intent(getActivity(), CategoriesActivity.class);
                            categoryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(categoryIntent);
                            break;

                        default:

                            break;

                    }

                }
            });

            AlertDialog alert = builder.create();
            return alert;

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {

            // Cancels the loading dialog so it does not stay on screen after the fragment stops;
            // any error thrown here is ignored.
            progressDialog.cancel();

        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper created in onActivityCreated; the null check covers a fragment
        // destroyed before that ran.
        if (dbHelper != null)
            dbHelper.closeDB();

    }


}
