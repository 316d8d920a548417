/*
 * Fills the Facebook profile page once the activity exists, showing the name of the stored user,
 * and wires up log-out. Log-out closes and clears any active Facebook session, deletes the local
 * tables and reopens MainActivity as top. The DatabaseHelper is created in onActivityCreated and
 * closed in onDestroy.
 */
package com.zenlato.d_originaljokes.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.zenlato.d_originaljokes.MainActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

/**
 * Profile page of a Facebook user: their name, and a log-out that closes the Facebook session as
 * well as clearing the stored user.
 */
public class FBProfileFragment extends SherlockFragment implements DBConstants {

	private DatabaseHelper dbHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fb_profile, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here rather than in onCreateView, because getView() returns the inflated layout
		// only after onCreateView has returned.
		dbHelper = new DatabaseHelper(getActivity());

		((TextView) getView().findViewById(R.id.titleBarText)).setText("PROFILE");
		((TextView) getView().findViewById(R.id.fbUserName)).setText(dbHelper.getCurrentUserName());

		getView().findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// With no active session, for example after a restart, only the local data is
				// cleared.
				if (session != null) {
					// Clearing the token information as well as closing means that no cached token
					// reopens the session on the next Facebook sign-in.
					session.closeAndClearTokenInformation();
				}
				// Clears the local tables, which drops the stored user, so getCurrentUserID reads
				// empty afterwards.
				dbHelper.deleteTables();

				Intent intent = new Intent(getActivity(), MainActivity.class);
				// If MainActivity is already in the task, the screens above it are finished, these
				// profile tabs included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", "0");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			// Closes the helper opened in onActivityCreated.
			dbHelper.closeDB();
		}
	}
}
