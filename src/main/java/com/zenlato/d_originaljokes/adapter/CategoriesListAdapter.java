package com.zenlato.d_originaljokes.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.interfaces.Category;

import java.util.List;

/**
 * Lists categories by name. Each row comes from the list_categories layout.
 */
public class CategoriesListAdapter extends BaseAdapter {

    public Context ctx;
    public List<Category> data;

    /**
     * Leaves data unset, so setData must be called before the list asks for getCount.
     */
    public CategoriesListAdapter(Context ctx) {
        this.ctx = ctx;
    }


    public CategoriesListAdapter(Context ctx, List<Category> categories) {
        this.ctx = ctx;
        data = categories;
    }



    //Replaces the data of this list and refreshes it
    public void setData(List<Category> categories) {
        data = categories;
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Rows are recycled, so each bind rewrites the name. The counter is always cleared.
     */
    @Override
    public View getView(int pos, View child, ViewGroup parent) {

        //We get the view that is represented by the layout list_categories.
        // And we store that in the child.

        if(child == null) {
            // Only inflated when the list has no row to recycle. Otherwise the old row is rebound
            // below.
            child = View.inflate(ctx,R.layout.list_categories,null);

        }

        //The Category shown at this position
        Category cat = (Category) getItem(pos);

        //For the variable cat
        if(cat != null) {

            //Variable for category name
            TextView textViewCatItem = child.findViewById(R.id.categoryName);

            //Sets the name of the category as the name of the item in our list
            textViewCatItem.setText(cat.name);

            //We grab the counter and make it a variable
            TextView textViewCatCounter = child.findViewById(R.id.categoryCounter);

            //The counter is left empty
            textViewCatCounter.setText("");
        }

        //Returns the child of the class
        return child;
    }
}
