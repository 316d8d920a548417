/*
 * Decides at launch whether to download fresh content before opening MainActivity. When online and
 * the local database already holds jokes, it waits about a second on a background thread and moves
 * on. Otherwise it runs three requests one after another: top jokes, recent jokes, then
 * categories. Each handler's onFinish starts the next request, so the chain continues after a
 * failed step, and the last step dismisses the progress dialog and opens MainActivity. The shared
 * dbHelper stores every response and is closed when the activity is destroyed or backed out of.
 */
package com.zenlato.d_originaljokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

/**
 * DBConstants is implemented so DB_NAME can be used without qualification.
 */
public class SplashActivity extends Activity implements DBConstants {
	/**
	 * User ID sent with the top-jokes request. It is "0" whenever the download chain starts;
	 * otherwise it is set from the stored current user.
	 */
	private String user = "";
	private DatabaseHelper dbHelper;
	/**
	 * Handlers use this field because inside an anonymous class `this` is the handler, not the
	 * activity.
	 */
	Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// For Analytics
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView("Splash Screen");

		// check internet status
		boolean isOnline = JokeQuoteAsyncHttpClient
				.getInstance(getApplicationContext()).isInternetOn();

		// Online, it downloads only when the database file is missing or getJokeCount("jokes")
		// returns 0. Offline, it continues only if the file exists; otherwise a dialog closes the
		// app.
		if (isOnline) {
		if (getDatabasePath(DB_NAME).exists() == true) {

			// The helper is opened before counting so that the count reflects existing rows.
			dbHelper = new DatabaseHelper(this);
				if (dbHelper.getJokeCount("jokes") != 0) {
					user = dbHelper.getCurrentUserID();
					splash();
				} else {
					user = "0";
					getTopJokes();
				}

		} else {
			// Created even though no file exists yet, because the insert calls in the response
			// handlers need it.
			dbHelper = new DatabaseHelper(this);
			user = "0";
			getTopJokes();
		}
		} else {
			if (!getDatabasePath(DB_NAME).exists()) {
				// Any progress dialog is dismissed first so it does not sit over the no-network
				// dialog.
				SingletonProgressDialog.dismiss();
				showDialog();
			} else {
				nextActivity();
			}

		}
	}

	/**
	 * Just splash the screen
	 */
	private void splash() {

		// Msg to splash the screen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {

					// wait() needs the monitor of the object it is called on; here that object is
					// the Thread itself, so the block synchronizes on it. wait(1000) gives roughly
					// a one-second pause.
					synchronized (this) {
						wait(1000);
					}
				} catch (InterruptedException ex) {
				} finally {
					// Placed in finally so that an interrupted wait still advances to
					// MainActivity.
					nextActivity();
				}
			}
		};
		splashTread.start();

	}

	/**
	 * Http for top jokes feed
	 */
	private void getTopJokes() {
		JokeQuoteAsyncHttpClient.jokesFeedTab(user,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						SingletonProgressDialog.show(mContext,
								"Loading feeds... \n Please wait...");
						SingletonProgressDialog.makeCancellable();
					}

					@Override
					public void onSuccess(String response) {
						if (response == null) {
							showErrorDialog();
						} else {
							dbHelper.insertJokes(response);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// An error dialog appears only when there is no body or the body mentions
						// host resolution; other failures fall through silently and the chain goes
						// on.
						if (response == null) {
							showErrorDialog();
						} else if(response.contains("can't resolve host")) {
							showErrorDialog(); 							
						}
					}

					@Override
					public void onFinish() {
						// onFinish runs after success or failure, so recent jokes are requested
						// either way.
						getRecentJokes();
					}
				});
	}

	/**
	 * Http for recent jokes feed
	 */
	private void getRecentJokes() {
		// The user argument is fixed at "0" here, unlike the top-jokes call, which sends the user
		// field.
		JokeQuoteAsyncHttpClient.newJokesFeedTab("0",
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String response) {
						if (response == null) {
							showErrorDialog();
						} else {
							dbHelper.insertJokes(response);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						if (response == null) {
							showErrorDialog();
						} else if(response.contains("can't resolve host")) {
							showErrorDialog(); 							
						}
					}

					@Override
					public void onFinish() {
						getCategoryFeeds();
					}
				}, "0", "30");
	}

	/**
	 * Http for category listing JSON
	 */
	private void getCategoryFeeds() {
		JokeQuoteAsyncHttpClient.categoryListing(
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String response) {
						Log.v("joke_n_quote", "onSuccess: " + response);
						if (response == null) {
							showErrorDialog();
						} else {
							dbHelper.insertCategoriesJSON(response);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// Unlike the two earlier steps, any failure here shows the error dialog.
						showErrorDialog();
					}

					@Override
					public void onFinish() {
						// Runs after success or failure, so navigation still happens even if an
						// error dialog was just shown.
						SingletonProgressDialog.dismiss();
						nextActivity();

					}
				}, "0", "30");
	}

	/**
	 * Move to next activity (Main Activity)
	 */
	private void nextActivity() {
		Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
		mainIntent.putExtra("id", "0");
		startActivity(mainIntent);
		// Finishing removes the splash screen from the back stack, so Back from MainActivity does
		// not return here.
		finish();
	}

	/**
	 * Show dialog if no internet connection found
	 */

	private void showDialog() {
		// show alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Network Status");

		alertDialogBuilder
				.setMessage(
						"You must be connected to the internet to get our newest content.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showErrorDialog() {
		// show alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("")
		.setMessage("Cannot connect to the server...")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any progress dialog so it does not outlive the visible activity.
		SingletonProgressDialog.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dbHelper stays null on the offline path, which never creates it.
		if (dbHelper != null)
			dbHelper.closeDB();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (dbHelper != null)
			dbHelper.closeDB();
	}
}
