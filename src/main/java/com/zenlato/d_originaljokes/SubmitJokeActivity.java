/*
 * Lets a signed-in user write a joke, tag it with categories read from the local database, and
 * post it to the server. The chosen categories live in two parallel lists, selectedCategories and
 * selectedIDS, which the multi-choice dialog listener updates. onChangeSelectedCategories turns
 * those lists into the button label and the comma-joined catIDS string that submission reads.
 * After a successful post, the response is used as a joke ID to fetch that joke, store it locally
 * and return to MainActivity. checkUser runs at the end of onCreate and disables the form, with a
 * sign-in prompt, when no user ID is stored.
 */
package com.zenlato.d_originaljokes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.utils.SingletonProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * OnCancelListener is implemented so that closing the category dialog refreshes the label and IDs.
 */
public class SubmitJokeActivity extends SherlockActivity implements
		DBConstants, DialogInterface.OnCancelListener {
	private DatabaseHelper dbHelper;
	private EditText jokeContent;
	private TextView selectCat;
	/**
	 * catIDS holds the selected IDs joined by commas, for example "3,7", or "" when none are
	 * selected. An empty currentUserID means no one is signed in.
	 */
	private String catIDS, currentUserID;
	/**
	 * Index i here matches index i in selectedIDS, because the dialog listener adds and removes
	 * from both lists together.
	 */
	protected ArrayList<String> selectedCategories = new ArrayList<String>();
	protected ArrayList<String> selectedIDS = new ArrayList<String>();
	Tracker tracker;
	private Context mContext = this;
	private Button tagText;
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_joke);
		
		// For Analytics
		tracker = EasyTracker.getTracker();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		dbHelper = new DatabaseHelper(this);

		/**
		 * Setup titlebar
		 */
		TextView titleText = (TextView) findViewById(R.id.titleBarText);
		titleText.setText(R.string.title_submit_joke);

		/**
		 * Setup contents
		 */
		jokeContent = (EditText) findViewById(R.id.jokeGoesHere);
		selectCat = (TextView) findViewById(R.id.selectedCat);
		tagText = (Button) findViewById(R.id.tagsDropdown);
		tagText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDataDialog();
			}
		});
		
		/**
		 * Submit a joke.
		 */
		ImageView submitJoke = (ImageView) findViewById(R.id.submitJokeButton);
		submitJoke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds catIDS from the lists first, so the check below sees the latest
				// selection.
				onChangeSelectedCategories();
				// trim() makes a whitespace-only joke count as empty.
				if (jokeContent.getText().toString().trim().length() > 0) {
					if (catIDS == "") {
						Toast.makeText(SubmitJokeActivity.this,
								"Please select a tag...", Toast.LENGTH_SHORT)
								.show();
					} else {
						SingletonProgressDialog.show(mContext,
								"Submitting...");
						SingletonProgressDialog.makeCancellable();
						// The title is always sent as an empty string.
						submitJoke("", catIDS, jokeContent.getText().toString());
						 tracker.sendEvent("Submit",
						 "Button Submit a joke",
						 "Total no. of clicks of Submit button", 0L);				
					}
				} else {
					Toast.makeText(SubmitJokeActivity.this,
							"Please fill-in the joke and tag fields...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Called after the views are bound, because it may disable them.
		checkUser();
	}
	
	protected void onChangeSelectedCategories() {
		 
	    StringBuilder stringBuilder = new StringBuilder();
	    for (CharSequence category : selectedCategories) {
	        stringBuilder.append(category + ", ");
	    }
	    // Drops the trailing ", " from the joined labels. For example, ["Puns","Dark"] builds
	    // "Puns, Dark, " and shows "Puns, Dark". With no labels the label is left unchanged here
	    // and cleared below.
	    if (stringBuilder.toString().endsWith(", "))
	    	tagText.setText(stringBuilder.toString().subSequence(0, (stringBuilder.length() - 2)));
	    
	    // The same builder is reused for the ID string.
	    stringBuilder.setLength(0);
	    
	    // IDS
	    for (CharSequence ids : selectedIDS) {
	        stringBuilder.append(ids + ",");
	    }
	    // ["3","7"] builds "3,7," and is cut to "3,7"; an empty list gives "".
	    if (stringBuilder.toString().endsWith(","))
	    	catIDS = stringBuilder.toString().subSequence(0, (stringBuilder.length() - 1)).toString();
	    else
	    	catIDS = "";
	    
	    if (catIDS.equals("")) {
	    	selectCat.setText("Select Categories Here");
	    	tagText.setText("");
	    }
	    else
	    	selectCat.setText("");
	}
	
	/**
	 * Popup for categories
	 */
	protected void showSelectDataDialog() {

		// Both lists are indexed by the dialog position `which`, so they must have the same length
		// and order.
		final List<String> labels = dbHelper.getAllLabels();
		final List<String> ids = dbHelper.getAllLabelIds();
		boolean[] checkedCats = new boolean[labels.size()];

		int count = labels.size();
		for (int i = 0; i < count; i++) {
			// Items are pre-checked by matching label text against the current selection.
			checkedCats[i] = selectedCategories.contains(labels
					.get(i));
		}
		
		DialogInterface.OnMultiChoiceClickListener categoriesDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
	    public void onClick(DialogInterface dialog, int which, boolean isChecked)
	    {
	        if (isChecked) {
	            selectedCategories.add(labels.get(which));
	            selectedIDS.add(ids.get(which));
	        }
	        else {
	            selectedCategories.remove(labels.get(which));
	            // remove(Object) takes out the first equal entry, matching by value rather than by
	            // position.
	            selectedIDS.remove(ids.get(which));
	        }
	        // Refreshes the label on every tick, not only when the dialog closes.
	        onChangeSelectedCategories();
	    }
		}; 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a tag / category:");
		builder.setMultiChoiceItems(labels.toArray(new CharSequence[labels.size()]), checkedCats, categoriesDialogListener);
		builder.setPositiveButton("Done",
				new DialogInterface.OnClickListener() {
				 
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Cancelling instead of dismissing triggers onCancel, which refreshes the
						// selection.
						dialog.cancel();
					}
				});
		builder.setOnCancelListener(this);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Refresh the selected categories when the category dialog is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		onChangeSelectedCategories();
	}
	
	/**
	 * Function to check if the user is logged-in.
	 */
	private void checkUser() {
		currentUserID = dbHelper.getCurrentUserID();

		// With no stored user, the inputs are disabled and the sign-in prompt is shown.
		if (currentUserID.equals("")) {
			jokeContent.setEnabled(false);
			tagText.setEnabled(false);
			showDialog();
		}
	}

	/**
	 * Function to submit a joke
	 * @param title
	 * @param categoryIds
	 * @param joke
	 */
	private void submitJoke(String title, String categoryIds, String joke) {
		// check internet status
		boolean isOnline = JokeQuoteAsyncHttpClient.getInstance(this)
				.isInternetOn();
		if (isOnline == true) {
			JokeQuoteAsyncHttpClient.submitJoke(currentUserID, categoryIds,
					title, joke, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String response) {
							// A non-null response is passed on as the new joke's ID. The progress
							// dialog stays up until that follow-up request finishes.
							if (response != null) {
								jokeContent.setText("");
								// Only the string is cleared; the selection lists remain, so the
								// next onChangeSelectedCategories rebuilds catIDS from them.
								catIDS = "";
								Toast.makeText(SubmitJokeActivity.this,
										"Joke Submitted",
										Toast.LENGTH_SHORT).show();
								insertMyJokestoDB(response);

							} else {
								SingletonProgressDialog.dismiss();
								Toast.makeText(getApplicationContext(),
										"Error connecting to the server, try again...",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(Throwable e, String response) {
							SingletonProgressDialog.dismiss();
							Toast.makeText(SubmitJokeActivity.this,
									"Joke not submitted", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onFinish() {

						}
					});

		} else {
			SingletonProgressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "No network found...",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Function to insert my jokes
	 * @param jokeId
	 */
	private void insertMyJokestoDB(String jokeId) {
		// Fetches the joke just posted so it can be stored locally as the user's submission.
		JokeQuoteAsyncHttpClient.viewSingleJoke(currentUserID, jokeId,
				new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						super.onSuccess(response);
						if (response != null)
							dbHelper.insertSubmittedJokes(currentUserID,
									response);
					}

					// onFinish runs after success or failure, so the dialog is dismissed and
					// MainActivity opens even if the fetch failed.
					public void onFinish() {
						super.onFinish();
						SingletonProgressDialog.dismiss();
						Intent intent = new Intent(getApplicationContext(),
								MainActivity.class);
						intent.putExtra("id", "0");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
	}

	/**
	 * No sign-in found
	 */
	private void showDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Authentication");
		alertDialogBuilder
				.setMessage(
						"You should sign-up or sign-in to use this feature...")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(SubmitJokeActivity.this,
								ProfileActivity.class);
						startActivity(intent);
						// Finishing keeps Back from returning to the disabled form.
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
	public void onStop() {
		super.onStop();
		// Cancels any open progress dialog when the screen stops, so it does not outlive the
		// activity.
		SingletonProgressDialog.cancel();
	}

	/**
	 * Home up navigation button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// The action bar home arrow is routed to the same handling as the Back key.
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called; instead the database is closed and MainActivity is
		// started with CLEAR_TOP and the "id" extra.
		if (dbHelper != null)
			dbHelper.closeDB();
		Intent mainIntent = new Intent(getApplicationContext(),
				MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.putExtra("id", "0");
		startActivity(mainIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.closeDB();
	}
}
