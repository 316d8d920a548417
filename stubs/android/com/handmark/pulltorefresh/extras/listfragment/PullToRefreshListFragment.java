package com.handmark.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Replacement for the list fragment of the pull-to-refresh library's extras, which no registry
 * serves: a support ListFragment whose list is the library's PullToRefreshListView. The inner
 * ListView keeps the id android:id/list, so a fragment around this one finds it as its own list.
 */
public class PullToRefreshListFragment extends ListFragment {

	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		// The plain ListView of ListFragment makes way for the pull-to-refresh one.
		ListView plainList = (ListView) layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) plainList.getParent();
		mPullToRefreshListView = new PullToRefreshListView(getActivity());
		parent.addView(mPullToRefreshListView, parent.indexOfChild(plainList), plainList.getLayoutParams());
		parent.removeView(plainList);
		return layout;
	}

	public PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}
}
