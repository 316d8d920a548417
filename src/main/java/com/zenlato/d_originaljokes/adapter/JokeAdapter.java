/*
 * Binds jokes held as parallel string lists, one entry per joke at the same index, to rows
 * inflated from list_jokesfeed. getCount takes the row total from the title list, and getView
 * reads the joke, date, author and rating lists at that same position, so each of them must be at
 * least as long as title. The constructor that takes read also tints each row by its read flag,
 * while the other leaves read null, so backgrounds are then never changed. A null crating list
 * leaves the corny percentage untouched.
 */
package com.zenlato.d_originaljokes.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlato.d_originaljokes.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JokeAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Lists indexed by row position; read and crating may be null, while the others are read
     * without a null check.
     */
    private ArrayList<String> title, joke, author, date, rating,read, crating;

    //for read and unread feature
    public JokeAdapter(Context ctx, ArrayList<String> title, ArrayList<String> joke, ArrayList<String> author, ArrayList<String> date, ArrayList<String> rating, ArrayList<String> read, ArrayList<String> crating) {
        this.ctx = ctx;
        this.title = title;
        this.joke = joke;
        this.author = author;
        this.date = date;
        this.rating = rating;
        this.read = read;
        this.crating = crating;
    }

    public JokeAdapter(Context ctx, ArrayList<String> title, ArrayList<String> joke, ArrayList<String> author, ArrayList<String> date, ArrayList<String> rating, ArrayList<String> crating) {
        this.ctx = ctx;
        this.title = title;
        this.joke = joke;
        this.author = author;
        this.date = date;
        this.rating = rating;
        this.crating = crating;
    }

    @Override
    public int getCount() {
        return title.size();
    }

    @Override
    public String getItem(int position) {
        return title.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike JokesListAdapter, each row's id is simply its position.
        return position;
    }

    @SuppressLint({"UseValueOf", "SimpleDateFormat", "ResourceAsColor"})
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // A layout is inflated only when no recycled view is offered; a recycled one still holds
        // the text and background of the row it last showed.
        if(view == null){
            view = View.inflate(ctx,R.layout.list_jokesfeed,null);
        }

        // With a null joke list the view is returned without being filled.
        if(joke != null){
            TextView
                    textViewJoke =   view.findViewById(R.id.jokeContent),
                    textViewDate =   view.findViewById(R.id.jokeRecent),
                    textViewAuthor = view.findViewById(R.id.jokeAuthor),
                    pwedePercent = view.findViewById(R.id.pwedePercent),
                    cornyPercent = view.findViewById(R.id.cornyPercent);

            RelativeLayout layout_item = view.findViewById(R.id.layout_item);

            textViewJoke.setText(joke.get(pos));
            try {
                // Dates must follow yyyy-MM-dd HH:mm:ss and are read in the device's default time
                // zone; a joke dated two hours before now is then shown as a span such as "2 hours
                // ago".
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = myFormat.parse(this.date.get(pos));
                Date now = new Date();
                //today into milliseconds
                long time = now.getTime();
                //get the date that you need to compare to
                long timeIs = date.getTime();

                // A minimum resolution of 0 lets the span use the finest unit that fits, so a joke
                // posted 30 seconds ago is shown in seconds.
                textViewDate.setText(DateUtils.getRelativeTimeSpanString(timeIs, time, 0L));

            } catch (ParseException e) {
                // On a date string that does not match, the stack trace is printed and the author
                // and ratings are still filled in.
                e.printStackTrace();
            }
            textViewAuthor.setText("by: " + this.author.get(pos));
            // A null rating clears the pwede text, so a recycled row shows no other joke's rating.
            if (this.rating.get(pos) != null) {
                pwedePercent.setText(this.rating.get(pos) + "%");
            } else {
                pwedePercent.setText("");
            }
            // When the crating list itself is null, the corny text is left as it was.
            if (this.crating != null) {
                cornyPercent.setText(this.crating.get(pos) + "%");
            }
            //for read and unread feature
            if (this.read != null) {
                // Read flags are the strings "0" for white and "1" for grayish; any other value
                // leaves the background unchanged.
                if(this.read.get(pos).equals("0")){
                    layout_item.setBackgroundColor(ctx.getResources().getColor(R.color.white));
                } else if(this.read.get(pos).equals("1")){
                    layout_item.setBackgroundColor(ctx.getResources().getColor(R.color.grayish));
                }
            }
        }

        return view;
    }
}
