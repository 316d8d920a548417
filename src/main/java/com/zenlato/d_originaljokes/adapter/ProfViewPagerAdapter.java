/*
 * Supplies the three pages of a swipeable profile pager: position 0 is a ProfileFragment, 1 a
 * FavoritesFragment and 2 a MyJokesFragment. The pager takes its page total from getCount and asks
 * getItem for each page it builds, so any other position yields null.
 */
package com.zenlato.d_originaljokes.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenlato.d_originaljokes.fragments.FavoritesFragment;
import com.zenlato.d_originaljokes.fragments.MyJokesFragment;
import com.zenlato.d_originaljokes.fragments.ProfileFragment;

public class ProfViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page total reported to the pager; it has to match the cases handled in getItem's switch.
     */
    final int PAGE_COUNT = 3;

    public ProfViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new ProfileFragment();
                break;
            case 1:
                fragment = new FavoritesFragment();
                break;
            case 2:
                fragment = new MyJokesFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
