/*
 * Runs the sign-up screen. When the submit button is pressed and a connection exists, it checks
 * the username, password and email, then calls registerUser. On a successful registration it logs
 * in with the same email and password through userFeed. The login response goes to CheckDB, which
 * stores the user in the local database off the UI thread and then leaves the screen according to
 * the mode extra. The progress dialog is shown at submit and is dismissed on the registration and
 * login failure paths.
 */
package com.zenlato.d_originaljokes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

public class SignUpActivity extends SherlockActivity implements DBConstants{
	private DatabaseHelper dbHelper;
	private Context mContext = this;
	/**
	 * Local database file; CheckDB checks whether it exists to decide if a stored user must be
	 * deleted before the new one is inserted.
	 */
	private File db = DB_FILE;
	private TextView titleBarText;
	EditText newEmail;
	/**
	 * Set from the "mode" extra. CheckDB finishes on "singleJoke" and opens MainActivity on
	 * "main"; with the empty default it only shows the toast.
	 */
	String mode="";
	Tracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		//Actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		//local db helper
		dbHelper = new DatabaseHelper(this);
		//EasyTracker
		EasyTracker.getInstance(). setContext(this);;
		EasyTracker.getTracker().sendView("SignUp Screen");
		tracker = EasyTracker.getTracker();
		
		Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
               mode = extras.getString("mode");
             
        }
		//edit texts
		final EditText user = (EditText) findViewById(R.id.newusernameText);
		final EditText passwd = (EditText) findViewById(R.id.newpasswordText);
		newEmail = (EditText) findViewById(R.id.newEmailText);
		
		
		ImageView submit = (ImageView) findViewById(R.id.newsubmitButton);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure: connection, non-blank
				// fields, email format, username length, then password length.
				boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(SignUpActivity.this).isInternetOn();
				if(hasConnection){
					if(user.getText().toString().trim().length() > 0 && passwd.getText().toString().trim().length() > 0){
						if(isEmailValid(newEmail.getText().toString())){
							// Length is counted untrimmed, so "ab " counts as 3. The trimmed check
							// above has already rejected a username made only of spaces.
							if(!TextUtils.isEmpty(user.getText().toString()) && user.getText().toString().length() <= 10){
								// Needs at least 6 characters, untrimmed: "abcde" (5) sets the
								// error, while " abcde" (6) passes.
								if(!TextUtils.isEmpty(passwd.getText().toString()) && passwd.getText().toString().length() > 5){
									SingletonProgressDialog.show(mContext, "Loading...");
									SingletonProgressDialog.makeCancellable();
									// Bio is always sent empty from this screen.
									registerUser(user.getText().toString(), passwd.getText().toString(),"", newEmail.getText().toString());
									tracker.sendEvent("Register", "SignUp", "Total no. of clicks of SignUp button", 0L);
									
								}else{
									passwd.setError("You must have atleast 6 characters in your password");
								}
							}else{
								user.setError("Maximum is 10");
							}
						}else{
							newEmail.setError("Invalid email address");
						}
					}
					else{
						Toast.makeText(SignUpActivity.this, "Please fill-in the username and password field...", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "No connection found...", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		titleBarText = (TextView) findViewById(R.id.titleBarText);
		titleBarText.setText("SIGN UP");
		
	}
	
	private void registerUser(String user, String pass, String bio, String email){
		JokeQuoteAsyncHttpClient.registerUser(user, pass, bio, email, new AsyncHttpResponseHandler(){
			//before connection start
			@Override
			public void onStart(){
				
			}
			
			@Override
			public void onSuccess(String response){	
				// show a message if already registered or no data came back, otherwise log in
				if("0".equals(response)){
					SingletonProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "Already registered...", Toast.LENGTH_SHORT).show();
				}else if(response == null){
					SingletonProgressDialog.dismiss();
					Toast.makeText(getApplicationContext(), "Failed connecting to the server...", Toast.LENGTH_SHORT).show();
				}
				else{
					// Logs in with the email in the user argument, so the login uses the email
					// rather than the username.
					userFeed(email, pass);
				}
			}
			
			//when connection failed
			@Override
			public void onFailure(Throwable e, String response){
				SingletonProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Failed connecting to the server...", Toast.LENGTH_SHORT).show();
			}
			
			//called upon finish of connections either success or fail
			@Override
			public void onFinish(){ }
		});	
	}
	
	//Server request to get user feed
	private void userFeed(String user, String pass){
		JokeQuoteAsyncHttpClient.login(user, pass, new AsyncHttpResponseHandler(){
			//before connection start
			@Override
			public void onStart(){
			}
	
			@Override
			public void onSuccess(String response){
				if(response == null){
					Toast.makeText(SignUpActivity.this, "Error connecting to the server...", Toast.LENGTH_SHORT).show(); 
				}else{
					// Storing the user runs in CheckDB's background thread rather than in this
					// callback.
					new CheckDB().execute(response);
				}
			}
	
			//when connection failed
			@Override
			public void onFailure(Throwable e, String response){
				String msg = "Login failed (network error)";
				Toast.makeText(SignUpActivity.this, msg, Toast.LENGTH_SHORT).show();
				SingletonProgressDialog.dismiss();
			}
			
			//called upon finish of connections either success or fail
			@Override
			public void onFinish(){
			}
		});	
	}
	
	private void showErrorDialog(){
		Toast.makeText(getApplicationContext(), "Error connecting to server...", Toast.LENGTH_SHORT).show();
	}
	
	//---EASYTRACKER START - ANALYTICS	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(). activityStart(this); 
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels any progress dialog still open when the screen stops, since the success path
		// leaves it showing.
		SingletonProgressDialog.cancel();
		EasyTracker.getInstance().activityStop(this);
	}
	
	//---EMAIL REGEX VALIDATION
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {   
	    case android.R.id.home:
            //This is called when the Home (Up) button is pressed in the Action Bar.
            onBackPressed();
            break;

	    }
	    // Returns true for every item, so all selections count as handled.
	    return true;
	}
	
	@Override
	public void onBackPressed(){
		if(dbHelper != null){
			dbHelper.closeDB();
		}
		// Back only closes this screen, returning to whatever screen opened it.
		finish();
	}
	
	/**
	 * Saves the login response as the current user in the background, then leaves the screen on
	 * the UI thread.
	 */
	class CheckDB extends AsyncTask<String, String, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... params) {
			String response = params[0];
			// When the file exists, the old user is removed first so only the new one remains.
			// When it does not, the user is simply inserted.
			if(db.exists()){
				tracker.sendEvent("SignIn", "Native", "Total no. of clicks of Native SignIn Button", 0L);
				// delete registered user in local db
				dbHelper.deleteUser();
				// then insert new one
				dbHelper.insertUserJSON(response);
			}else{
				dbHelper.insertUserJSON(response);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if(mode.equals("singleJoke"))
				finish();
			else if(mode.equals("main")){
				Intent mainIntent = new Intent (getApplicationContext(), MainActivity.class);
			    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    mainIntent.putExtra("id", "0");
			    startActivity(mainIntent);				
			}
			// Shown in every mode, after the navigation has been started.
			Toast.makeText(SignUpActivity.this, "You are now registered...", Toast.LENGTH_SHORT).show();
		}
	}//end of checkDB class
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the helper again even if onBackPressed already did, because the activity can be
		// destroyed without Back being pressed.
		if(dbHelper != null){
			dbHelper.closeDB();
		}
	}
}
