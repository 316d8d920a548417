/*
 * Binds a list of Joke objects to rows inflated from list_jokesfeed, showing each joke's text, an
 * age computed from its creation date, its author and its two percentage ratings. getCount and
 * getItem read directly from the list field, and getView fetches each row's Joke through getItem.
 * A null Joke leaves the row view as it was.
 */
package com.zenlato.d_originaljokes.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.interfaces.Joke;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JokesListAdapter extends BaseAdapter {
    public Context ctx;
    public ArrayList<Joke> list;


    public JokesListAdapter(Context ctx, ArrayList<Joke> list) {
        this.ctx = ctx;
        this.list = list;
    }



    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Joke getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @SuppressLint({"UseValueOf", "SimpleDateFormat", "ResourceAsColor"})
    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        // A layout is inflated only when no recycled view is offered; otherwise the old row's
        // views are overwritten below.
        if(child == null){
            child = View.inflate(ctx,R.layout.list_jokesfeed,null);
        }

        Joke joke = getItem(pos);

        if(joke != null){
            TextView
                    textViewJoke =    child.findViewById(R.id.jokeContent),
                    textViewDate =    child.findViewById(R.id.jokeRecent),
                    textViewAuthor =  child.findViewById(R.id.jokeAuthor),
                    pwedePercent =    child.findViewById(R.id.pwedePercent),
                    cornyPercent =    child.findViewById(R.id.cornyPercent);

            textViewJoke.setText(joke.joke);
            try {
                // dateCreated must follow yyyy-MM-dd HH:mm:ss, read in the device's default time
                // zone.
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = myFormat.parse(joke.dateCreated);
                Date now = new Date();
                //today into milliseconds
                long time = now.getTime();
                //get the date that you need to compare to
                long timeIs = date.getTime();

                // A span from dateCreated to now, at a minimum resolution of 0, so a joke made
                // three days ago reads like "3 days ago" and one made seconds ago is shown in
                // seconds.
                textViewDate.setText(DateUtils.getRelativeTimeSpanString(timeIs, time, 0L));

            } catch (ParseException e) {
                // If dateCreated does not parse, the trace is printed and the author and ratings
                // are still set.
                e.printStackTrace();
            }
            textViewAuthor.setText("by: " + joke.author);
            // Both percentages are only shown when rating is present, so a crating without a rating
            // is never shown; otherwise they are cleared.
            if (joke.rating != null) {
                pwedePercent.setText(joke.rating + "%");
                cornyPercent.setText(joke.crating + "%");
            } else {
                pwedePercent.setText("");
                cornyPercent.setText("");
            }

        }


        return child;
    }
}
