/*
 * Signs a user in through Facebook as a chain of asynchronous steps. The session callback starts a
 * Graph "me" request, its user goes to registerUser, that reply starts login, and the login reply
 * is stored before the screen closes. The progress dialog shown in onCreate stays up across every
 * step. It is dismissed either after storing or in showError, which every failure path calls. The
 * mode extra is read once and only decides where to go after storing; dbHelper lives as long as
 * the activity.
 */
package com.zenlato.d_originaljokes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

/**
 * Facebook sign-in: opens the Facebook session and reads the user, registers them on the server
 * under their name with the "XYFB" marker of Facebook users, logs in with their email and Facebook
 * id, stores the user, then goes on as the "mode" extra says: "singleJoke" back to the joke,
 * "main" to MainActivity.
 */
public class FBConnectActivity extends Activity implements DBConstants {

	private DatabaseHelper dbHelper;
	/**
	 * Empty by default, so with no extras the check in login matches nothing and the screen just
	 * finishes.
	 */
	private String mode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = extras.getString("mode");
		}

		// Shown once here and dismissed only at the end of the chain, on success or in showError.
		SingletonProgressDialog.show(this, "Connecting to Facebook...");
		// Passing true lets the Facebook login UI show. The callback runs on session state
		// changes, so it acts only on an opened session or a closed one and ignores states in
		// between.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								registerUser(user);
							} else {
								showError();
							}
						}
					});
				} else if (state.isClosed()) {
					// A session that closes without opening, for example when no Facebook account
					// is available, ends the sign-in.
					showError();
				}
			}
		});
	}

	/**
	 * Registers under the display name with XYFB appended, for example "Rosa Reyes" becomes "Rosa
	 * ReyesXYFB". Any successful reply moves on to login; only a transport failure ends in
	 * showError.
	 */
	private void registerUser(GraphUser user) {
		// The email is read as a raw Graph property, and the Facebook id is used as the server
		// password, so login later sends this same pair.
		final String email = (String) user.getProperty("email");
		final String password = user.getId();
		// "0" only says that the email is registered already, so both answers go on to the login.
		JokeQuoteAsyncHttpClient.registerFbUser(user.getName() + "XYFB", password, email, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				login(email, password);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				showError();
			}
		});
	}

	private void login(String email, String password) {
		JokeQuoteAsyncHttpClient.login(email, password, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A rejected login still arrives as a success whose body contains "Invalid email",
				// so the body is checked before anything is stored.
				if (response.contains("Invalid email")) {
					showError();
					return;
				}
				// Replaces whatever user was stored with the user from the login reply; the
				// profile entry in MainActivity and ProfFaveJokesFragmentActivity read the current
				// user from this store.
				dbHelper.deleteUser();
				dbHelper.insertFBUserJSON(response);
				SingletonProgressDialog.dismiss();
				// "main" opens MainActivity as top of the task, finishing screens above an
				// existing instance. Any other mode, such as "singleJoke", only finishes, which
				// returns to the screen below.
				if (mode.equals("main")) {
					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The same "id" of "0" that the Facebook log-out sends when it reopens
					// MainActivity.
					mainIntent.putExtra("id", "0");
					startActivity(mainIntent);
				}
				finish();
			}

			@Override
			public void onFailure(Throwable e, String response) {
				showError();
			}
		});
	}

	private void showError() {
		// Failure in any step lands here, so the dialog shown in onCreate is dismissed before the
		// activity finishes.
		SingletonProgressDialog.dismiss();
		Toast.makeText(getApplicationContext(), "Facebook sign-in failed...", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper that onCreate opened.
		if (dbHelper != null)
			dbHelper.closeDB();
	}
}
