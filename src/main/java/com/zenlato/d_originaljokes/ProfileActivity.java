/*
 * Signs a user in by email and password, or hands off to sign-up or Facebook sign-in screens. A
 * login tap checks connectivity and the fields, shows a progress dialog and calls userFeed. A
 * successful login response goes to CheckDB, which replaces the stored user off the main thread.
 * Then three server fetches run one after another: favorites, the user's own jokes, then banned
 * jokes. Each step starts the next in onFinish, so the chain keeps going after a failed request.
 * The banned-jokes step closes the progress dialog and leaves the screen based on the "from"
 * extra.
 */
package com.zenlato.d_originaljokes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends SherlockActivity implements DBConstants {

	private DatabaseHelper dbHelper;
	private Context mContext = this;
	private String currentUserName;
	private String currentPassword;
	private TextView titleBarText;
	/**
	 * DB_FILE comes from DBConstants; whether it exists decides if the stored user is deleted
	 * before the new one is inserted.
	 */
	private File db = DB_FILE;
	/**
	 * Set from the "from" extra; the value "ViewJokeActivity" changes where sign-up, Facebook
	 * sign-in and the final banned-jokes step send the user.
	 */
	String from = "";
	Tracker tracker;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView("View Profile Screen");
		tracker= EasyTracker.getTracker();
		
		Bundle extras = getIntent().getExtras();
		if (extras!= null) {
			from = extras.getString("from");
		}

		dbHelper = new DatabaseHelper(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		titleBarText = (TextView)findViewById(R.id.titleBarText);
		titleBarText.setText("PROFILE");

		
		final EditText user = (EditText)findViewById(R.id.loginUsername);
		final EditText passwd = (EditText)findViewById(R.id.loginPassword);
		ImageView login = (ImageView)findViewById(R.id.loginButton);
		login.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ProfileActivity.this).isInternetOn();
				if (hasConnection) {
					currentUserName = user.getText().toString();
					currentPassword = passwd.getText().toString();

					// Checks run in order: neither field blank after trimming, username matches
					// the email pattern, then the untrimmed password is longer than 5 characters.
					// For example "abc12" (5) is rejected and "abc123" (6) is accepted.
					if (currentUserName.trim().length() > 0 && currentPassword.trim().length() > 0) {
						if (isEmailValid(currentUserName)) {
							if (passwd.getText().toString().length() > 5) {
								SingletonProgressDialog.show(mContext, "Loading...");
								SingletonProgressDialog.makeCancellable();
								// The dialog shown above stays open until an error branch in
								// userFeed or the last step, checkBannedJokes, dismisses it.
								userFeed();
							} else {
								passwd.setError("You must have atleast 6 characters in your password");
							}
						} else {
							user.setError("Invalid email address");
						}
					} else {
						Toast.makeText(ProfileActivity.this, "Please complete all fields...", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "No connection found...", Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView signUp = (ImageView)findViewById(R.id.signUpButton);
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// When opened from ViewJokeActivity, sign-up gets mode "singleJoke" and CLEAR_TOP,
				// and this screen finishes. Otherwise mode "main" is sent and this screen stays on
				// the back stack.
				if(from.equals("ViewJokeActivity")){
					Intent intent = new Intent(ProfileActivity.this, SignUpActivity.class);
					intent.putExtra("mode", "singleJoke");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return;
				}
				
				Intent intent = new Intent(ProfileActivity.this, SignUpActivity.class);
				intent.putExtra("mode", "main");
				startActivity(intent);
			}
		});
		
		ImageView fbLogin = (ImageView) findViewById(R.id.facebookLoginButton);
		fbLogin.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ProfileActivity.this).isInternetOn();
				if (hasConnection){
					tracker.sendEvent("SignIn", "Facebook", "Total no. of clicks of Facebook SignIn Button", 0L);
					Intent intent = new Intent(ProfileActivity.this, FBConnectActivity.class);
					// Mode is chosen the same way as for sign-up, but this screen finishes in both
					// cases.
					if(from.equals("ViewJokeActivity")){
						intent.putExtra("mode", "singleJoke");
					} else {
						intent.putExtra("mode", "main");
					}
					startActivity(intent);
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "No connection found...", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
	
	private void userFeed() {
		JokeQuoteAsyncHttpClient.login(currentUserName,
				currentPassword, new AsyncHttpResponseHandler() {
			@Override public void onStart() {
			}
			@Override public void onSuccess(String response) {
				Log.v("JNQ", "onSuccess: " + response);
				// A body containing "Invalid email" is treated as rejected credentials. Anything
				// else goes to CheckDB.
				if(response.contains("Invalid email")){
					SingletonProgressDialog.dismiss();
					Toast.makeText(ProfileActivity.this, "Incorrect username/password...", Toast.LENGTH_SHORT).show();
				}else if(response.equals(null)){
					SingletonProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "Failled connecting to the server...", Toast.LENGTH_SHORT).show();
				}else {
					// The user record is written in an AsyncTask so database work stays off the
					// main thread; the fetch chain resumes in its onPostExecute.
					new CheckDB().execute(response);
				}	
			}
			@Override public void onFailure(Throwable error, String content) {
				String errorMsg = "Login failed (network error)";
				Toast.makeText(ProfileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				SingletonProgressDialog.dismiss();
			}
			@Override public void onFinish() {
			}
		});

	}
	
	/**
	 * Replaces any stored user with the one parsed from the response when the database file
	 * exists, sending the native sign-in event only in that case.
	 */
	private void checkDB(String response){
		if (db.exists()){
			tracker.sendEvent("SignIn", "Native", "Total no. of clicks of Native SignIn Button", 0L);
			dbHelper.deleteUser();
			dbHelper.insertUserJSON(response);		
		} else {
			dbHelper.insertUserJSON(response);		
		}
	}
	
	/**
	 * First of the three chained fetches; onFinish always moves on to checkMyJokes, so a failed
	 * favorites fetch shows a toast and the chain continues.
	 */
	private void checkFave(final String id){
		
		JokeQuoteAsyncHttpClient.favoriteJokes(id, new AsyncHttpResponseHandler() {
			@Override public void onStart() {
			}
			@Override public void onSuccess(String response) {
				Log.v("JNQ", "onSuccess favorites: " + response);
			
				// Null, empty and "[]" bodies are skipped, so an empty favorites list writes
				// nothing.
				if (response != null && !response.equals("") && !response.equals("[]")) {
					dbHelper.insertJokesJSONFavorites(response, id);
				}
			}
			@Override public void onFailure(Throwable error, String content) {
				showErrorDialog();
			}
			@Override public void onFinish()  {
				System.gc();
				checkMyJokes(id);
			}
		});
		
		
	}
	
	//fetches and insert myjokes in db
	private void checkMyJokes(final String id){
				
		// Second chained fetch; its onFinish always starts checkBannedJokes, whatever the outcome.
		JokeQuoteAsyncHttpClient.jokesOfUser(id, new AsyncHttpResponseHandler() {
			@Override public void onStart() {
			}
			@Override public void onSuccess(String response) {
				Log.v("JNQ", "onSuccess MyJokes: " + response);
				if (response != null && !response.equals("") && !response.equals("[]")) {
					dbHelper.insertJokesMyJokes(id, response);
				}
			}
			@Override public void onFailure(Throwable error, String content) {
				showErrorDialog();
			}
			@Override public void onFinish()  {
				System.gc();
				checkBannedJokes(id);
			}
		}, "0", "30");
		
	}
	
	private void checkBannedJokes(final String id){
		
		// Last step. A body other than "[]" shows a warning; on OK each listed joke is deleted
		// locally and reported back through banNotifIsRead before navigating. For example
		// [{"joke_id":"7"}] deletes joke 7 and makes one banNotifRead call. Nothing further
		// happens until the user taps OK.
		JokeQuoteAsyncHttpClient.bannedjokesOfUser(id, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(final String response) {
				super.onSuccess(response);
				Log.d("response checkBannedJokes", response);
				
				if (!response.equals("[]")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
					dialog.setTitle("Warning");
					dialog.setMessage("Some of your jokes has been reported and are now removed from our database.");
					dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							try {
								JSONArray jArray = new JSONArray(response);
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject json_data = jArray.getJSONObject(i);
									String jokeId = json_data.getString("joke_id");
									dbHelper.deleteAJoke(jokeId);
									banNotifIsRead(id,jokeId);
								}
								
							} catch (JSONException e) {
								// A parse error stops the loop at that element; jokes already
								// deleted stay deleted, and navigation below still runs.
								e.getMessage();
							}
							
							// From ViewJokeActivity this screen just finishes; otherwise
							// MainActivity is brought up with CLEAR_TOP and id "0", matching
							// MyJokesActivity's back navigation.
							if(from.equals("ViewJokeActivity")){
								finish();
							} else {
								Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
								mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainIntent.putExtra("id", "0");
								startActivity(mainIntent);
							}
						}
					});
					dialog.show();
				} else {
					if(from.equals("ViewJokeActivity")){
						finish();
					} else {
						Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.putExtra("id", "0");
						startActivity(mainIntent);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable arg0) {
				showErrorDialog();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Dismisses the dialog opened by the login tap, after success or failure.
				SingletonProgressDialog.dismiss();
			}
		});
	}
	
	/**
	 * One request per banned joke; a failure only shows the error toast.
	 */
	private void banNotifIsRead(String currentUserId, String jokeId) {
		JokeQuoteAsyncHttpClient.banNotifRead(currentUserId, jokeId, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				Log.d("response",response+"");
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(Throwable arg0) {
				showErrorDialog();
			}
		});
	}
	
	private void showErrorDialog() {
		Toast.makeText(getApplicationContext(), "Error connecting to server...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Takes the login response as its single parameter; the result is always null, and only
	 * onPostExecute's follow-up matters.
	 */
	class CheckDB extends AsyncTask<String, String, String[]> {
		
		@Override protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override protected String[] doInBackground(String... params) {
			String response = params[0];
			
			// The sign-in event is sent only when the database file already existed; in both
			// branches the response is inserted as the user.
			if (db.exists()) {
				tracker.sendEvent("SignIn", "Native", "Total no. of clicks of Native SignIn Button", 0L);
				dbHelper.deleteUser();
				dbHelper.insertUserJSON(response);
			} else {
				dbHelper.insertUserJSON(response);
			}
			return null;
		}	
		
		@Override protected void onPostExecute(String[] result) {
			// Runs on the main thread after the insert, so getCurrentUserID returns the user just
			// stored and starts the fetch chain with it.
			checkFave(dbHelper.getCurrentUserID());
		} 	
	}
	
	
	@Override public void onStart() {
		super.onStart();
		 EasyTracker.getInstance().activityStart(this);
	}

	@Override public void onStop() {
		super.onStop();
		// Cancels the shared progress dialog when the screen stops being visible.
		SingletonProgressDialog.cancel();	
		 EasyTracker.getInstance().activityStop(this);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override public void onBackPressed() {
		if (dbHelper != null) {
			dbHelper.closeDB();	
		}
		// Closes the database and finishes, returning to whichever screen opened this one.
		finish();
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Closes the helper here too, for exits that skip onBackPressed.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.closeDB();	
		}
	}

}
