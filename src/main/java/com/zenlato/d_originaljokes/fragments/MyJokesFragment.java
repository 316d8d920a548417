/*
 * Lists the current user's own jokes, the rows with is_myjoke = '1', from the local jokes table,
 * and adds more rows as the user scrolls to the bottom. onCreate opens the database helper and
 * shows a loading dialog. onActivityCreated then fills eight parallel lists through
 * retrieveFromDB, which dismisses the dialog and shows or hides the empty label. When the last row
 * is reached, onScroll refreshes size. Depending on connection and counts, it may raise limitDB by
 * 30 and either fetch the user's jokes from the server, whose onFinish re-reads through
 * retrieveFromPrevDB, or re-read the table directly.
 */
package com.zenlato.d_originaljokes.fragments;

import android.app.Activity;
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
import com.zenlato.d_originaljokes.ViewMyJokeActivity;
import com.zenlato.d_originaljokes.adapter.JokeAdapter;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

import java.util.ArrayList;

public class MyJokesFragment extends SherlockListFragment implements
        DBConstants, AbsListView.OnScrollListener {

    /**
     * Row cap for both table reads. It is static, so all instances share it, and a failed server
     * page takes back its 30-row step.
     */
    public static int limitDB = 30;
    /**
     * Count of the user's jokes in the table. It is refreshed in onResume and at each bottom hit
     * in onScroll, and compared there against limitDB.
     */
    private static int size = 0;

    private TextView text;
    private ImageView context;
    private TextView empty;
    private String currentUserID;

    private DatabaseHelper dbHelper;

    private ProgressDialog progressDialog;

    private ArrayList<String> jokeID = new ArrayList<String>();
    private ArrayList<String> jokeTitle = new ArrayList<String>();
    private ArrayList<String> jokeContent = new ArrayList<String>();
    private ArrayList<String> jokeAuthor = new ArrayList<String>();
    private ArrayList<String> jokeDate = new ArrayList<String>();
    private ArrayList<String> jokeRating = new ArrayList<String>();
    private ArrayList<String> jokecRating = new ArrayList<String>();
    private ArrayList<String> jokeRead = new ArrayList<String>();

    boolean isloading = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.activity_my_jokes, null);
        text = (TextView) layout.findViewById(R.id.titleBarText);
        // android.R.id.empty is the standard empty-view id for a list fragment; retrieveFromDB
        // sets this view's text and visibility.
        empty = (TextView) layout.findViewById(android.R.id.empty);
        context = (ImageView) layout.findViewById(R.id.contextIcon);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EasyTracker.getInstance().setContext(getActivity());
        EasyTracker.getTracker().sendView("My Jokes Screen");
        text.setText("MY JOKES");
        // The menu icon is hidden, and this screen attaches no click handler to it.
        context.setVisibility(View.INVISIBLE);
        getListView().setDivider(new ColorDrawable(Color.BLACK));
        getListView().setDividerHeight(2);
        getListView().setOnScrollListener(this);
        retrieveFromDB();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the helper and the dialog are created here, before onActivityCreated calls
        // retrieveFromDB, which uses both.
        dbHelper = new DatabaseHelper(this.getActivity());
        progressDialog = new ProgressDialog(getActivity());
        try {
            progressDialog.setMessage("Loading data...");
            progressDialog.show();
        } catch (Throwable e) {
        }
        currentUserID = dbHelper.getCurrentUserID();
    }

    // RETRIEVE FROM THE DATABASE
    private void retrieveFromDB() {

        try {
            // Same unread-first order as the most-recent screen, limited to rows marked as the
            // user's own jokes.
            Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes"
                    + " WHERE is_myjoke ='1' ORDER BY is_read ASC, date_created DESC LIMIT " + limitDB);

            while (cursor.moveToNext()) {

                // Ids already listed are skipped, so a re-read with a larger LIMIT appends only
                // new rows to the eight aligned lists.
                if (!jokeID.contains(cursor.getString(cursor
                        .getColumnIndex("id")))) {
                    jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
                    jokeTitle.add(cursor.getString(cursor
                            .getColumnIndex("title")));
                    jokeContent.add(cursor.getString(cursor
                            .getColumnIndex("joke")));
                    String author = cursor.getString(cursor.getColumnIndex("author"));


                    // Every occurrence of XYFB is removed from the author before display. Both
                    // branches add exactly one author, so the lists stay aligned.
                    if (author.contains("XYFB")) {
                        author = author.replace("XYFB", "");
                        jokeAuthor.add(author);
                    } else {
                        jokeAuthor.add(author);
                    }



                    jokeDate.add(cursor.getString(cursor
                            .getColumnIndex("date_created")));
                    jokeRating.add(cursor.getString(cursor
                            .getColumnIndex("rating")));
                    jokecRating.add(cursor.getString(cursor
                            .getColumnIndex("crating")));
                    jokeRead.add(cursor.getString(cursor.getColumnIndex("is_read")));

                }

            }

            cursor.close();

            JokeAdapter jAdapter = new JokeAdapter(getActivity(),
                    jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
                    jokecRating);

            getListView().setAdapter(jAdapter);

            jAdapter.notifyDataSetChanged();

            try {
                progressDialog.dismiss();
            } catch (Throwable tJ) {
            }

            // The empty label is shown only when no joke is listed at all.
            if (jokeID.size() == 0) {
                empty.setText("Empty");
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setText("");
                empty.setVisibility(View.INVISIBLE);
            }

        } catch (Throwable tE) {
        }

    }

    // LOAD PREVIOUS JOKES OF THE USER FROM THE SERVER
    private void getPreviousJokes(String start, String limit) {

        // Asks the server for the user's jokes, with start one past the listed count and limit set
        // to the raised limitDB. Example: 30 listed gives start "31" and limit "60".
        JokeQuoteAsyncHttpClient.jokesOfUser(currentUserID, new AsyncHttpResponseHandler() {


            public void onStart() {
                try {
                    progressDialog.show();
                    progressDialog.setMessage("Loading previous...");
                } catch (Throwable tE) {
                }
            }


            public void onSuccess(String response) {

                if (response != null) {

                    // Stores the response as this user's rows; the list changes only when onFinish
                    // re-reads the table.
                    dbHelper.insertJokesMyJokes(currentUserID, response);

                }

            }


             
            // A failure takes the raised limit back, so the next bottom hit asks again; onFinish
            // still re-reads the table.
            public void onFailure(Throwable error, String content) {
                limitDB -= 30;
            }

            // Runs after success or failure, so the list is re-read either way; after a failure
            // the limit has already been lowered again.
            public void onFinish() {

                retrieveFromPrevDB();

            }
        }, start, limit);

    }


    // RETRIEVE FROM PREV DATABASE
    private void retrieveFromPrevDB() {

        try {
            Cursor cursor = dbHelper.executeSQL("SELECT * FROM jokes"
                    + " WHERE is_myjoke ='1' ORDER BY is_read ASC, date_created DESC LIMIT " + limitDB);

            while (cursor.moveToNext()) {

                if (!jokeID.contains(cursor.getString(cursor
                        .getColumnIndex("id")))) {

                    jokeID.add(cursor.getString(cursor.getColumnIndex("id")));
                    jokeTitle.add(cursor.getString(cursor
                            .getColumnIndex("title")));
                    jokeContent.add(cursor.getString(cursor
                            .getColumnIndex("joke")));
                    // The XYFB marker is stripped inline here, matching retrieveFromDB.
                    jokeAuthor.add(cursor.getString(cursor
                            .getColumnIndex("author")).replace("XYFB", ""));
                    jokeDate.add(cursor.getString(cursor
                            .getColumnIndex("date_created")));
                    jokeRating.add(cursor.getString(cursor
                            .getColumnIndex("rating")));
                    jokecRating.add(cursor.getString(cursor.getColumnIndex("crating")));
                    jokeRead.add(cursor.getString(cursor.getColumnIndex("is_read")));

                }

            }

            cursor.close();

            // Captured before the adapter swap, which resets the scroll. Example: if row 12 is
            // first visible, row 13 is at the top afterwards.
            int currentPosition = getListView()
                    .getFirstVisiblePosition();
            JokeAdapter jAdapter = new JokeAdapter(getActivity(),
                    jokeTitle, jokeContent, jokeAuthor, jokeDate, jokeRating, jokeRead,
                    jokecRating);
            getListView().setAdapter(jAdapter);

            jAdapter.notifyDataSetChanged();

            getListView().setSelectionFromTop(currentPosition + 1,
                    0);
            progressDialog.dismiss();

        } catch (Throwable tE) {
        }

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        getListView().setItemChecked(position, true);
        // Unlike the most-recent screen, list positions match jokeID indexes directly: position 3
        // opens jokeID index 3. The viewer gets the full id list and the name "myjokes".
        dbHelper.updateIsRead(jokeID.get(position));
        Intent j = new Intent(getActivity(), ViewMyJokeActivity.class);
        j.putExtra("id", jokeID.get(position));
        j.putExtra("position", position);
        j.putExtra("name", "myjokes");
        j.putStringArrayListExtra("ids", jokeID);
        startActivity(j);
    }


    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        int currentLastVisibleItem = firstVisibleItem + visibleItemCount;
        if (currentLastVisibleItem == totalItemCount
                && isloading == false && totalItemCount != 0) {

            // size is re-read at each bottom hit, so the decision below uses the current count.
            size = dbHelper.getSizeofJokesByMyJokes();

            boolean connectionStatus = JokeQuoteAsyncHttpClient.getInstance(getActivity()).isInternetOn();

            if (connectionStatus) {

                // Online paging happens only when the table holds at least limitDB of the user's
                // jokes and not exactly one. Example: limitDB 30 and size 45 give limitDB 60 and a
                // request; size 20 gives nothing.
                if (size != 1 && size >= limitDB) {

                    limitDB += 30;
                    getPreviousJokes(String.valueOf(jokeID.size() + 1),
                            String.valueOf(limitDB));

                }
            } else {
                // Offline example: size 50 with limitDB 30 raises the limit to 60 and re-reads the
                // table; size 20 with limitDB 30 shows the warning.
                if (limitDB > size) {

                    Toast.makeText(
                            MyJokesFragment.this.getActivity(),
                            "No connection found...",
                            Toast.LENGTH_SHORT).show();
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

    @Override
    public void onResume() {
        super.onResume();
        // The count is refreshed each time the screen comes back, before any scroll comparison.
        size = dbHelper.getSizeofJokesByMyJokes();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A transparent cache colour hint lets the list background show while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // Starts the analytics session for this screen; it is paired with activityStop in onStop.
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

        // Closes the helper created in onCreate; the null check covers a fragment destroyed before
        // that ran.
        if (dbHelper != null) {

            dbHelper.closeDB();

        }

    }


}
