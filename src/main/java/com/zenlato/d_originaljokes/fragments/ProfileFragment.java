/*
 * Shows the edit-profile screen for the user stored in the local database and sends a changed
 * password to the server. onActivityCreated binds the widgets, creates the DatabaseHelper and
 * attaches the submit and logout handlers, then calls getUser, which fills the read-only username
 * field and the password field from the user table. Submit sends the password through
 * JokeQuoteAsyncHttpClient.editUserProfile only when both password fields match, and reports the
 * result with a toast. For a user whose bio is not "facebook user", logout clears the local tables
 * and opens MainActivity. checkFacebook opens any cached Facebook session in the background and
 * sets useFacebook when the Graph "me" request returns a user.
 */
package com.zenlato.d_originaljokes.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.MainActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.api.BaseRequestListener;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.api.Utility;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends SherlockFragment implements DBConstants
{
	/**
	 * Created in onActivityCreated and null before then, which is why onStop and onDestroy check
	 * it before closing.
	 */
	private DatabaseHelper dbHelper;
	private TextView titleBarText;
	private ImageView context, submit, logout;
	/**
	 * Read once in onActivityCreated and sent by userEdit as the account key, so the password
	 * change always targets the user stored at screen start.
	 */
	private String currentUserID;
	private EditText uname, pwd, pwdCnfm;
	/**
	 * Becomes true only inside the checkFacebook callback, after getUser has already returned;
	 * otherwise it stays false.
	 */
	boolean useFacebook = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.activity_edit_profile, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// google analytics for tracking
		EasyTracker.getInstance().setContext(getActivity());
		EasyTracker.getTracker().sendView("User Profile Screen");

		titleBarText = (TextView) getView().findViewById(R.id.titleBarText);
		titleBarText.setText("EDIT PROFILE");

		dbHelper = new DatabaseHelper(getActivity());

		context = (ImageView) getView().findViewById(R.id.contextIcon);
		context.setVisibility(View.INVISIBLE);

		// Read before the click listeners exist, so a submit can never run with this field unset.
		currentUserID = dbHelper.getCurrentUserID();

		uname = (EditText) getView().findViewById(R.id.usernameText);
		pwd = (EditText) getView().findViewById(R.id.passwordText);
		pwdCnfm = (EditText) getView().findViewById(R.id.confirmPasswordText);
		submit = (ImageView) getView().findViewById(R.id.submitButton);
		logout = (ImageView) getView().findViewById(R.id.logoutButton);

		// The username is display-only; userEdit sends only the password.
		uname.setEnabled(false);

		submit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Exact string comparison, so two empty fields count as a match and an empty
				// password is sent; for example, "abc" against "abd" only shows the toast and
				// nothing is sent.
				if (!pwd.getText().toString().equals(pwdCnfm.getText().toString()))
				{
					Toast.makeText(getActivity(), "Password don't match...", Toast.LENGTH_SHORT).show();
				}

				else
				{
					// update user edit profile
					userEdit();
				}

			}
		});

		logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The path is chosen by an exact, case-sensitive match on the stored bio text.
				if (dbHelper.getCurrentUserBio().equals("facebook user"))
				{
					Session session = Session.getActiveSession();
					if (session != null)
					{
						if (session.isOpened())
						{
						}
					}
				}

				else
				{
					dbHelper.deleteTables();

					Intent intent = new Intent(getActivity(), MainActivity.class);
					// CLEAR_TOP removes the activities above an existing MainActivity in the task
					// instead of stacking a new copy on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("id", "0");
					startActivity(intent);
				}
			}
		});
		// Runs last because it writes into uname and pwd, which are bound above.
		getUser();
	}

	private void getUser()
	{
		// Returns at once; the session check and the me request finish later on their own
		// callbacks.
		checkFacebook();

		// Each row overwrites the fields, so with several rows the last one wins; with no rows the
		// fields keep their layout text.
		Cursor cursor = dbHelper.executeSQL("SELECT * FROM user");
		while (cursor.moveToNext())
		{
			uname.setText(cursor.getString(cursor.getColumnIndex("name")));

			// A null passwd clears the field instead of passing null to setText.
			if (cursor.getString(cursor.getColumnIndex("passwd")) != null)
			{
				pwd.setText(cursor.getString(cursor.getColumnIndex("passwd")));
			}

			else
			{
				pwd.setText("");
			}
		}
		cursor.close();
	}

	public void checkFacebook()
	{
		// The false argument means no login UI is shown: only a session that is already cached can
		// open.
		Session.openActiveSession(getActivity(), false, new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				if (session.isOpened())
				{
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
					{
						@Override
						public void onCompleted(GraphUser user, Response response)
						{
							if (user != null)
							{
								useFacebook = true;
							}
						}
					});
				}
			}

		});
	}

	public void requestUserData()
	{
		Bundle params = new Bundle();
		params.putString("fields", "name, picture");
		Utility.mAsyncRunner.request("me", params, new UserRequestListener());
	}

	public class UserRequestListener extends BaseRequestListener
	{

		@Override
		public void onComplete(final String response, final Object state)
		{
			JSONObject jsonObject;
			try
			{
				jsonObject = new JSONObject(response);

				jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
				jsonObject.getString("name");
				Utility.userUID = jsonObject.getString("id");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void userEdit()
	{
		String pass = pwd.getText().toString();

		JokeQuoteAsyncHttpClient.editUserProfile(currentUserID, pass, "", new AsyncHttpResponseHandler()
		{

			@Override
			public void onStart()
			{
			}

			@Override
			public void onSuccess(String response)
			{
				Toast.makeText(getActivity(), "Your changes have been saved...", Toast.LENGTH_SHORT).show();
				// Only the confirmation field is cleared, so saving again requires retyping it to
				// match the password that is still shown.
				pwdCnfm.setText("");
			}

			@Override
			public void onFailure(Throwable e, String response)
			{
				Toast.makeText(getActivity(), "Error connecting to the server...", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish()
			{
				System.gc();
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// This call and activityStop in onStop form a start/stop pair that is keyed on the host
		// activity.
		EasyTracker.getInstance().activityStart(getActivity());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(getActivity());

		if (dbHelper != null)
		{
			dbHelper.closeDB();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (dbHelper != null)
		{
			dbHelper.closeDB();
		}
	}

}
