/*
 * Shows one locally stored joke at a time from an ordered list of joke ids and lets the user swipe
 * through that list, rate, favorite, comment on, report and share the current joke. onCreate reads
 * the id list, starting index and return screen from the intent extras, wires the widgets, then
 * calls getJokeById. getJokeById fills the views from the jokes table and starts the comment, tag
 * and view-log requests. The fields currentJokeID, position and currentUserID are shared by every
 * handler: showNext and showPrev move position, copy the matching id into currentJokeID and
 * reload, while each server action first re-reads the user id from the database. A rating runs
 * rateAJoke, then singleJoke, then updateRating, then showRateDialog, whose buttons move on to the
 * next joke; sharing either posts through the Facebook session in publishStory or opens a chooser
 * of text-sharing apps.
 */
package com.zenlato.d_originaljokes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlato.d_originaljokes.api.JokeQuoteAsyncHttpClient;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.interfaces.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also a touch listener, so the comment scroller can pass its touches into the same gesture
 * detector that handles swipes between jokes.
 */
public class ViewJokeActivity extends SherlockActivity implements DBConstants, OnTouchListener{
	
	private DatabaseHelper dbHelper;
	
	/**
	 * Set to true by publishStory when it has to open a new publishing session;
	 * onSessionStateChange clears it and publishes once the session is open. It is saved in
	 * onSaveInstanceState and restored in onCreate so the pending post survives the activity being
	 * recreated during login.
	 */
	private boolean pendingPublishReauthorization = false;
	
	private TextView authorText, jokeText, viewTag;
	
	ImageView likeAJoke, reportAJoke;
	
	/**
	 * True while the two rating buttons are enabled for the current joke. A rating click disables
	 * both and sets it to false; showNext, showPrev and showDialog set it back to true and enable
	 * the buttons again.
	 */
	boolean processClick;
	
	ImageView shareAJoke;
	
	private TextView pwedeText, cornyText;
	
	private Dialog commentDialog;
	
	RelativeLayout pwedeButton, cornyButton;
	
	EditText commentAJoke;
	
	ImageView hitComment;
	
	private ProgressDialog progressDialog;
	
	private ProgressDialog loadingDialog;
	
	/**
	 * Filled from the intent extras. activityId picks the screen onBackPressed opens ("0", "1",
	 * "3", "4" or "5"), and the category name, category id and query are handed back to that
	 * screen.
	 */
	String activityId, tags, currentCatId, query, currentCatName;
	
	ImageView pwedeDialog, nextDialog, closeDialog;
	
	TextView pwedeDialogText, cornyDialogText;
	
	/**
	 * shareBody is built by shareJoke from the shown joke and author text and read later by
	 * publishStory, possibly after a login round trip.
	 */
	private String currentJokeID, currentUserID, shareBody;
	
	/**
	 * The ordered ids the user swipes through; position indexes into it. It comes from the "ids"
	 * extra or, when that extra is missing, from every id in the jokes table.
	 */
	private ArrayList<String> jokeID = new ArrayList<String>();
	
	// array list for comments
	private ArrayList<Comment> commentsArrayList;
	
	// getting the lil body for comments from the view
	private LinearLayout layout;
	
	/**
	 * Index of the shown joke in jokeID. It starts from the "position" extra, which Bundle.getInt
	 * reads as 0 when absent.
	 */
	private int position;
	
	/**
	 * Full-height dialog that shows the new percentages after a rating. Both its next and close
	 * images dismiss it and advance to the next joke.
	 */
	Dialog custom;
	
	private UiLifecycleHelper uiHelper;
	
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization"; 
	
	
	// Animation
	private ViewFlipper mViewFlipper;
	private Animation mInFromRight;
	private Animation mInFromLeft;
	private Animation mOutToRight;
	private Animation mOutToLeft;
	GestureDetector gestureDetector;
	
	ScrollView scroller;
	
	/**
	 * Set to 1 by the pwede button and 0 by the corny button. showRateDialog reads it to choose
	 * which icon to show.
	 */
	int setter;
	
	Tracker tracker;
	
	static final int CUSTOM_DIALOG_ID = 0;
	
	/**
	 * Rating and crating values from the latest singleJoke response, shown by showRateDialog; they
	 * keep their old values if that response cannot be parsed.
	 */
	String pwedeD = "";
	String cornyD = "";
	
	/**
	 * Declare Permissions for FB
	 */
	// Session
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Function to check that all items of a collection are contained in another collection
	 * @param subset The permissions to be checked
	 * @param superset The permissions being checked against
	 * @return True if every item of subset is in superset
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_joke);
		
		/**
		 * Start google analitix
		 */
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView("Single Joke Screen");
		tracker = EasyTracker.getTracker();
		
		dbHelper = new DatabaseHelper(this);
		
		// Built once here and reused for every rating, so its views are looked up only once.
		custom = new Dialog(this, R.style.FullHeightDialog);
		custom.setContentView(R.layout.dialog);
		
		pwedeDialog = (ImageView) custom.findViewById(R.id.pwedeDialog);
		nextDialog = (ImageView) custom.findViewById(R.id.nextDialog);
		// Calls showNext before dismissing, while the close image dismisses first; either way the
		// user ends on the next joke.
		nextDialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNext();
				custom.dismiss();
			}
		});
		closeDialog = (ImageView) custom.findViewById(R.id.closeDialog);
		closeDialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				custom.dismiss();
				showNext();
			}
		});
		
		/**
		 * Initialize and get currentJokeId
		 */
		Bundle bundle = getIntent().getExtras();
		// Without extras, currentJokeID stays null, position stays 0 and jokeID stays the empty
		// list made at its declaration.
		if(bundle != null)
		{
			currentJokeID = bundle.getString("id");
			position = bundle.getInt("position");
			activityId = bundle.getString("activityId");
			currentCatName = bundle.getString("catname");
			currentCatId = bundle.getString("catid");
			query = bundle.getString("query");
			
			// The caller's list takes precedence. Otherwise all ids of the jokes table are used,
			// and the "position" extra is taken to index that list.
			if (bundle.getStringArrayList("ids") != null) {
				jokeID = bundle.getStringArrayList("ids");
			} else {
				jokeID = dbHelper.getAllJokeIds("jokes");
			}			
		}
		/**
		 * ActionBar settings
		 */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		/**
		 * ID Initializers
		 */
		authorText = (TextView) findViewById(R.id.viewAuthor);
		jokeText = (TextView) findViewById(R.id.viewJoke);
		viewTag = (TextView) findViewById(R.id.viewTagContents);
		shareAJoke = (ImageView) findViewById(R.id.social_share_a_joke);
		
		shareAJoke.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareJoke();
				
				/**
				 * Start Track Google Analytics
				 */
				tracker.sendEvent("Single Joke Buttons",  "Share Button", "No. of clicks of Share Button",  0L);
				/**
				 * End Google Analytics
				 */
				
			}
		});
		
		likeAJoke = (ImageView) findViewById(R.id.social_favorite_a_joke);
		pwedeButton = (RelativeLayout) findViewById(R.id.social_pwede_button);
		// Starts true so the first rating click disables both buttons.
		processClick = true;
		
		pwedeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/**
				 * Start Track Google Analytics
				 */
				tracker.sendEvent("Single Joke Buttons",  "Rate Button", "No. of clicks of Pwede Button",  0L);
				/**
				 * End Google Analytics
				 */
				
				if (processClick == true) {
					pwedeButton.setEnabled(false);
					pwedeButton.setClickable(false);
					cornyButton.setEnabled(false);
					cornyButton.setClickable(false);
				}
				processClick = false;
				// The rating request runs asynchronously and its reply is handled after this click
				// handler returns, so setter already holds this choice when showRateDialog reads
				// it.
				rateAJoke("1");
				
				setter = 1;
			}
		});
		

		cornyButton = (RelativeLayout) findViewById(R.id.social_corny_button);
		cornyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/**
				 * Start Track Google Analytics
				 */
				tracker.sendEvent("Single Joke Buttons",  "Rate Button", "No. of clicks of Corny Button",  0L);
				/**
				 * End Google Analytics
				 */
				
				if (processClick == true) {
					cornyButton.setEnabled(false);
					cornyButton.setClickable(false);
					pwedeButton.setEnabled(false);
					pwedeButton.setClickable(false);
				}
				
				// Same flow as the pwede button, sending "0" instead of "1".
				processClick = false;
				rateAJoke("0");
				
				setter = 0;
			}
		});
		
		commentAJoke = (EditText) findViewById(R.id.social_comment_a_joke);
		
		hitComment = (ImageView) findViewById(R.id.social_comment_button);
		hitComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/**
				 * Start Track Google Analytics
				 */
				tracker.sendEvent("Single Joke Buttons",  "Comment Button", "No. of clicks of Comment Button",  0L);
				/**
				 * End Google Analytics
				 */
				
				try {
					// Any Throwable from sending the comment or hiding the keyboard is swallowed
					// so a click never crashes the screen.
					commentAJoke(commentAJoke);
					
					// The keyboard is hidden through the comment field's window token once the
					// comment has been handed off.
					InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentAJoke.getWindowToken(), 0);
				} catch (Throwable e) {
				}
			}
		});
		
		// initialize report button
		reportAJoke = (ImageView) findViewById(R.id.social_report_a_joke);
		reportAJoke.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reporting needs a network and a signed-in user. An empty stored user id is
				// turned into "0", which means a guest and leads to the sign-in prompt.
				final boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ViewJokeActivity.this).isInternetOn();
				if (hasConnection) {
					currentUserID = dbHelper.getCurrentUserID();
					if (currentUserID.equals("")) currentUserID = "0";
					if (currentUserID.equals("0")) {
						showDialog();
					} else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(ViewJokeActivity.this);
						dialog.setTitle("Confirm report");
						dialog.setMessage("Are you sure you want to report this joke?");
						dialog.setIcon(R.drawable.btn_report);
						// The analytics event and the report request are sent only after the user
						// confirms with YES.
						dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/**
								 * Start Track Google Analytics
								 */
								tracker.sendEvent("Single Joke Buttons",  "Report Button", "No. of clicks of Report Button",  0L);
								/**
								 * End Google Analytics
								 */
								reportAJoke();
							}
						});
						
						dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						dialog.show();
					}
				} else {
					showNetworkDialog();
				}
			}
		});
		/**
		 * For ratings' init
		 */
		pwedeText = (TextView) findViewById(R.id.pwedeText);
		cornyText = (TextView) findViewById(R.id.cornyText);
		pwedeDialogText = (TextView) custom.findViewById(R.id.pwedeDialogText);
		cornyDialogText = (TextView) custom.findViewById(R.id.cornyDialogText);
		
		/**
		 * for FB sharing init
		 */
		progressDialog = new ProgressDialog(ViewJokeActivity.this);
		
		/**
		 * Loading Dialog init
		 */
		loadingDialog = new ProgressDialog(ViewJokeActivity.this);

		/**
		 * Comments' ID Initializers
		 */
		commentsArrayList = new ArrayList<Comment>();
		// Container for the comment rows; layoutComments, layoutNoNetworkComments and
		// layoutLoadingComments each empty it before adding their views.
		layout = (LinearLayout) findViewById(R.id.commentLayout);
		
		/**
		 * Initialize view animations
		 */
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		
		/**
		 * Scroller for comments OnTouch
		 */
		scroller = (ScrollView) findViewById(R.id.scroller);
		// Touches on the comment scroller are passed to onTouch, which feeds the gesture detector,
		// so a swipe over the comments still changes the joke.
		scroller.setOnTouchListener(this);
		
		/**
		 * Grab userId
		 */
		currentUserID = dbHelper.getCurrentUserID();
		if (currentUserID.equals("")) currentUserID = "0";
		
		/**
		 * Facebook sessions
		 */
		uiHelper = new UiLifecycleHelper(this, callback);
		// The helper gets every lifecycle call forwarded (create, resume, pause, activity result,
		// save state, destroy) so the Facebook session follows this activity.
		uiHelper.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
	    }
		
		/**
		 * Init functions
		 */
		getJokeById(currentJokeID);
		initAnimations();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Keeps a pending Facebook post across recreation; it is read back in onCreate.
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Handed to the lifecycle helper so each session state change goes through
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Called by the session callback and by onResume. It acts only when the session is open and a
	 * publish is pending, and does nothing otherwise.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Publishing only resumes once the session opens while a reauthorization is pending. The
	    // flag is cleared before publishStory so a later token update does not post the same story
	    // again.
	    if (state.isOpened() && pendingPublishReauthorization) {
	        pendingPublishReauthorization = false;
	        publishStory();
	    } 
	}
	
	/**
	 * Reuses the active session unless there is none or it is closed, in which case a fresh
	 * unopened session is made active.
	 */
	private void publishStory() {
		Session currentSession = Session.getActiveSession();
    	if (currentSession == null || currentSession.getState().isClosed()) {
    	    currentSession = new Session.Builder(this).build();
    	    Session.setActiveSession(currentSession);
    	}
    	// An open session posts shareBody straight to me/feed. Otherwise a new session is opened
    	// for publishing, and the post is sent once it has opened.
    	if (currentSession.isOpened()) {
	    	Bundle postParams = new Bundle();
	    	postParams.putString("message", shareBody);
	    	postParams.putString("link", "https://play.google.com/store/apps/details?id=com.zenlato.d_originaljokes");
	    	postParams.putString("picture", "http://media.example/launcher.png");
	    	postParams.putString("description", "Download d' original jokes app now to enjoy daily pinoy jokes!");
	    	
	    	// Shows the outcome of the post as a toast and closes the progress dialog that
	    	// shareJoke opened; a failing dismiss is ignored.
	    	Request.Callback callback= new Request.Callback() {
	            public void onCompleted(Response response) {
	                FacebookRequestError error = response.getError();
	                if (error != null) {
	                    Toast.makeText(getApplicationContext(),
	                         "Error: " + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
	                } else {
	                    Toast.makeText(getApplicationContext(), 
	                         "Successfully posted!", Toast.LENGTH_SHORT).show();
	                }
	                try {
	                	progressDialog.dismiss();	
					} catch (Throwable e) {
					}
	                
	            }
	        };
	    	// POSTs the message, link, picture and description to the user's feed on a background
	    	// task.
	    	Request request = new Request(currentSession, "me/feed", postParams, HttpMethod.POST, callback);
	    	RequestAsyncTask task = new RequestAsyncTask(request);
	    	task.execute();
    	}else if(!currentSession.isOpened()) {
    		// Login is forced through the web dialog rather than single sign-on, asking for the
    		// email and publish_stream permissions. The flag is set before openForPublish so that
    		// when the new session reports open, onSessionStateChange (or onResume) calls
    		// publishStory again, which then takes the posting branch.
    		Session.OpenRequest openRequest = new Session.OpenRequest(ViewJokeActivity.this);
    		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    		openRequest.setCallback(null);
    		
    		List<String> permissions = new ArrayList<String>();
    		permissions.add("email");
    		permissions.add("publish_stream");
    		
    		openRequest.setPermissions(permissions);
    		Session session = new Session.Builder(ViewJokeActivity.this).build();
    		Session.setActiveSession(session);
    		pendingPublishReauthorization = true;
    		session.openForPublish(openRequest);
    	}
	}
    
	/**
	 * Function to set a random joke
	 */
	private void randomJoke() {
		ArrayList<String> ids = jokeID;
		Collections.shuffle(ids);
		
		currentJokeID = ids.get(0);
		getJokeById(currentJokeID);
		dbHelper.updateIsRead(currentJokeID);
	}
	
	
	/**
	 * Users whose stored bio is "facebook user" post straight to their timeline. Everyone else
	 * gets a chooser of apps that accept text, with the com.facebook.katana package left out.
	 */
	private void shareJoke() {
		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ViewJokeActivity.this).isInternetOn();
		if (hasConnection) {
						
			String bio = dbHelper.getCurrentUserBio();
			
			// Example: joke text "Knock knock" and author line "by: Ana" give "Knock knock\nposted
			// by: Ana".
			shareBody = ""+jokeText.getText().toString()+"\n" +
					"posted "+authorText.getText().toString();
			
			if (bio.equals("facebook user")) {
				try {
					progressDialog.show();
					progressDialog.setMessage("Publishing to your timeline...");
					
					
					/**
					 * Start Track Google Analytics
					 */
					tracker.sendEvent("Social Component",  "Most Shared Jokes", ""+currentJokeID,  0L);
					/**
					 * End Google Analytics
					 */
					
				} catch (Throwable e) {
				}
				
				publishStory();
			} else {
				
				// One explicit intent per app that accepts text, each with its own package and the
				// joke plus a download line.
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
				if (!resInfo.isEmpty()){
				    for (ResolveInfo resolveInfo : resInfo) {
				        String packageName = resolveInfo.activityInfo.packageName;
				        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
				        targetedShare.setType("text/plain");
				        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "subject to be shared");
				        
				        if (!(packageName.equals("com.facebook.katana"))) {
				        	targetedShare.putExtra(Intent.EXTRA_SUBJECT, "subject here");
					        targetedShare.putExtra(Intent.EXTRA_TEXT, shareBody+"\n Download d' original app now to enjoy daily pinoy jokes: https://play.google.com/store/apps/details?id=com.zenlato.d_originaljokes");
					        targetedShare.setPackage(packageName);
					        targetedShareIntents.add(targetedShare);
				        }
				    }
				    // The first targeted intent becomes the chooser's base and the rest go in as
				    // initial intents. With apps A, the com.facebook.katana package and B, the
				    // list is [A, B], A is the base and B is extra. If the only match was that
				    // package, the list is empty and remove(0) throws.
				    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				    startActivity(chooserIntent);
				}
			}
		} else {
			showNetworkDialog();
		}
	}
	
	/**
	 * Get current post in joke_table via jokeId
	 * @param id
	 */
	@SuppressLint("UseValueOf")
	private void getJokeById(String id) {
			
			// start loading screen 
			try {
				loadingDialog.show();
				loadingDialog.setMessage("Loading...");	
			} catch (Throwable e) {
			}
			
			// The id is escaped and quoted by sqlEscapeString before it is placed in the query.
			String query = "SELECT * FROM jokes WHERE id="+DatabaseUtils.sqlEscapeString(String.valueOf(id));
			Cursor cursor = dbHelper.executeSQL(query);
			while (cursor.moveToNext()) {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String joke = cursor.getString(cursor.getColumnIndex("joke"));
				String date = cursor.getString(cursor.getColumnIndex("date_created"));
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String rating = cursor.getString(cursor.getColumnIndex("rating"));
				String crating = cursor.getString(cursor.getColumnIndex("crating"));
				String tag = cursor.getString(cursor.getColumnIndex("tags"));
				
				tags = tag;
				
				// Sets the favorite icon and click handler for this joke each time a joke is
				// loaded.
				likeAJoke(title,joke,date,author,rating,crating);
				
				// pwede rate and corny rate
				pwedeText.setText("Pwede: "+rating+"%");
				cornyText.setText("Corny: "+crating+"%");
				
				// The XYFB marker is removed from the author before display; other names are shown
				// unchanged.
				if (author.contains("XYFB")) {
					author = author.replace("XYFB", "");
					authorText.setText("by: "+author);
				} else {
					authorText.setText("by: "+author);
				}
				
				jokeText.setText(cursor.getString(cursor.getColumnIndex("joke")));
				
				// A null tag clears the tag view instead of leaving the previous joke's tag.
				if (tag == null) {
					viewTag.setText("");
				} else {
					viewTag.setText(tag);
				}
			}
			cursor.close();
			checkSingleJoke();
			// Cleared before viewComments so an empty server reply lays out an empty list rather
			// than the previous joke's comments.
			commentsArrayList.clear();
			viewComments();
			mostViewedJokes(currentUserID, currentJokeID);
	}
	
	/**
	 * The request's reply is ignored. onFinish runs after success or failure, re-reads the joke's
	 * tag from the database and shows it. Offline, nothing happens and the tag from getJokeById
	 * stays.
	 */
	private void checkSingleJoke() {
		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ViewJokeActivity.this).isInternetOn();
		if (hasConnection) {
			JokeQuoteAsyncHttpClient.viewSingleJoke(currentUserID, currentJokeID, new AsyncHttpResponseHandler(){
				@Override
                public void onStart() { }

				@Override
                public void onSuccess(String response) { }

				@Override
                public void onFailure(Throwable e, String response) { }

				@Override
                public void onFinish() {
					String tag = dbHelper.getCurrentJokeTag("jokes", currentJokeID);
					viewTag.setText(tag);
				}
			});
		}
	}
	
	/**
	 * View comments of Joke
	 */
	private void viewComments() {
		
		layoutLoadingComments();
		
		boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ViewJokeActivity.this).isInternetOn();
		if (hasConnection) {
			JokeQuoteAsyncHttpClient.viewCommentsOfJoke(currentUserID, currentJokeID, new AsyncHttpResponseHandler(){
				@Override
	            public void onStart() { }

				@Override
	            public void onSuccess(String response) {
					if (response != null && !response.equals("") && response != "") {
						commentsArrayList = JokeQuoteAsyncHttpClient.commentsArrayList(response);
						layoutComments(commentsArrayList);
					} else {
						layoutComments(commentsArrayList);
					}
				}

				@Override
	            public void onFailure(Throwable e, String response) {
					
				}

				@Override
	            public void onFinish() {System.gc();}
			});
		} else {
			layoutNoNetworkComments();
		}
		
		// end loadings
		try {
        	// Runs right after the request is started, so the loading dialog closes before the
        	// comments arrive.
        	loadingDialog.dismiss();			
		} catch (Throwable e) {
		}
	}
	
	/*
	 * Method to layout back comments based on api data
	 */
	@SuppressLint("SimpleDateFormat")
	private void layoutComments(ArrayList<Comment> commentsList)
	{
		layout.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// No comments shows the activity_empty layout with its own text.
		if (commentsList.size() == 0) {
			View viewComment = inflater.inflate(R.layout.activity_empty, null);
			
			layout.addView(viewComment);
		} else {
		
		for(int i = 0; i < commentsList.size(); i++)
		{
			// inflate a row for each comment
			View viewComment = inflater.inflate(R.layout.list_comments, null);
			
			Comment comment = getItem(i);
			
			if (comment != null) {
				TextView textViewCommentUser = (TextView) viewComment.findViewById(R.id.commentAuthor);
				// The XYFB marker is removed and written back into the Comment object, so later
				// layouts show the cleaned name too.
				if (comment.commentator.contains("XYFB")) {
					comment.commentator = comment.commentator.replace("XYFB", "");
				}
				textViewCommentUser.setText(comment.commentator);
				
				TextView textViewCommentDate = (TextView) viewComment.findViewById(R.id.commentTimestamp);
				
				try {
					// Example: a comment created five minutes ago is shown as a relative span such
					// as "5 minutes ago"; 0 as the minimum resolution lets it go down to seconds.
					// A timestamp that cannot be parsed leaves the date view as inflated and
					// prints the stack trace.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date parsedTimeStamp = format.parse(comment.dateCreated);
					Date now = new Date();
					
					long nowTime = now.getTime();
				    
					textViewCommentDate.setText(DateUtils.getRelativeTimeSpanString(parsedTimeStamp.getTime(), nowTime, 0));
					
				} catch(Exception e) {
				    e.printStackTrace();
				}
				
				TextView textViewComment = (TextView) viewComment.findViewById(R.id.commentText);
				textViewComment.setText(comment.comment);
			}
			
			layout.addView(viewComment);
		  }
		}
		// Invalidates the content view so the rebuilt rows are redrawn.
		getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
	}
	
	/**
	 * Shows the empty layout with its text hidden, leaving a blank area when there is no network.
	 */
	private void layoutNoNetworkComments()
	{
		layout.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
			View viewComment = inflater.inflate(R.layout.activity_empty, null);			
			
			TextView emptyOrText = (TextView) viewComment.findViewById(R.id.emptyOrText);
			emptyOrText.setVisibility(View.INVISIBLE);
			
			layout.addView(viewComment);
			
		getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
	}
	
	/**
	 * Placeholder shown while the comment request is running; the same empty layout with its text
	 * changed.
	 */
	private void layoutLoadingComments()
	{
		layout.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
			View viewComment = inflater.inflate(R.layout.activity_empty, null);			
			
			TextView emptyOrText = (TextView) viewComment.findViewById(R.id.emptyOrText);
			emptyOrText.setText("Loading comments...");
			layout.addView(viewComment);
			
		getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
	}
	
	/*
	 * Method to get the comment using its index
	 */
	private Comment getItem(int i) {
		return commentsArrayList.get(i);
	}
	
	/**
	 * Builds four 500 ms slides, each one full parent width: in from right plus out to left for
	 * the next joke, and in from left plus out to right for the previous one. All four share one
	 * accelerating interpolator.
	 */
	private void initAnimations() {
		mInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mInFromRight.setDuration(500);
		AccelerateInterpolator accelerate = new AccelerateInterpolator();
		mInFromRight.setInterpolator(accelerate);
		
		mInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mInFromLeft.setDuration(500);
		mInFromLeft.setInterpolator(accelerate);
		
		mOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mOutToRight.setDuration(500);
		mOutToRight.setInterpolator(accelerate);
		
		mOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mOutToLeft.setDuration(500);
		mOutToLeft.setInterpolator(accelerate);

		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Returns false when the detector takes the event and true otherwise.
		mViewFlipper.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return false;
				}
				return true;
			}
		});
	}
	

	/**
	 * Distances are in pixels and velocity in pixels per second; a fling that drifts more than 150
	 * pixels vertically is ignored.
	 */
	private class MyGestureDetector extends SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 150;
		private static final int SWIPE_MIN_DISTANCE = 10;
		private static final int SWIPE_THRESHOLD_VELOCITY = 20;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if ((Math.abs(e1.getY() - e2.getY())) > SWIPE_MAX_OFF_PATH)
				return false;
			// With a single joke any fling only shows the last-item toast.
			if (jokeID.size() == 1) {
				showLastDialog();
			} else {
				// check if position is zero
				if (position == 0) {
					
					// right to left swipe
					if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showNext();
					} else {
						showFirstDialog();
					}
					
				// check if it is the last item
				} else if (position == jokeID.size() - 1) {
					
					// left to right swipe
					if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showPrev();
					} else {
						showLastDialog();
					}
					
				// others
				} else {
					// right to left swipe
					if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showNext();

					} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						showPrev();
					}
				}
			}
			// Returns the base listener's result whatever branch ran.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Re-enables rating for the joke about to be shown. Then it moves position, animates the
	 * flipper, switches currentJokeID, reloads the joke and its comments, and marks the joke read.
	 */
	private void showNext() {
		try {
			processClick = true;
			cornyButton.setEnabled(true);
			cornyButton.setClickable(true);
			pwedeButton.setEnabled(true);
			pwedeButton.setClickable(true);
			// On the last joke there is no next one, so position stays. Any throwable is swallowed.
			if (position >= jokeID.size() - 1) return;
			position++;
			mViewFlipper.setInAnimation(mInFromRight);
			mViewFlipper.setOutAnimation(mOutToLeft);
			mViewFlipper.showNext();
			currentJokeID = jokeID.get(position);
			layout.removeAllViews();
			getJokeById(currentJokeID);
			dbHelper.updateIsRead(currentJokeID);
		} catch (Throwable e) {
		}
	}

	/**
	 * Unlike showNext it has no bound check; the gesture detector calls it only when position is
	 * above zero.
	 */
	private void showPrev() {
		try {
			processClick = true;
			cornyButton.setEnabled(true);
			cornyButton.setClickable(true);
			pwedeButton.setEnabled(true);
			pwedeButton.setClickable(true);
			position--;
			mViewFlipper.setInAnimation(mInFromLeft);
			mViewFlipper.setOutAnimation(mOutToRight);
			mViewFlipper.showPrevious();
			currentJokeID = jokeID.get(position);
			layout.removeAllViews();
			getJokeById(currentJokeID);
			dbHelper.updateIsRead(currentJokeID);
		} catch (Throwable e) {
		}	
	}
	
	/**
	 * Prompts a guest to sign in. Rating buttons are re-enabled because a guest's rating click has
	 * already disabled them. OK opens ProfileActivity with "from" set to this activity's name.
	 */
	private void showDialog() {
		processClick = true;
		cornyButton.setEnabled(true);
		cornyButton.setClickable(true);
		pwedeButton.setEnabled(true);
		pwedeButton.setClickable(true);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ViewJokeActivity.this);
		alertDialogBuilder.setTitle("Authentication");
		alertDialogBuilder
			.setMessage("You should sign-up or sign-in to use this feature...")
			.setCancelable(true)
			.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ViewJokeActivity.this, ProfileActivity.class);
				intent.putExtra("from", "ViewJokeActivity");
				startActivity(intent);
			}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * rating is "1" from the pwede button and "0" from the corny button. A reply of "1" refreshes
	 * the percentages through singleJoke; any other reply or a failure shows a toast. Every
	 * Throwable is caught.
	 */
	private void rateAJoke(String rating) {
		try {
		final boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(getApplicationContext()).isInternetOn();
		if (hasConnection) {

			currentUserID = dbHelper.getCurrentUserID();
			if (currentUserID.equals("")) currentUserID = "0";
			
			if (currentUserID.equals("0")) {
				showDialog();
			} else {
				/**
				 * Start Track Google Analytics
				 */
				tracker.sendEvent("Social Component",  "Most Rated Jokes", ""+currentJokeID,  0L);
				/**
				 * End Google Analytics
				 */
				
				JokeQuoteAsyncHttpClient.rateJoke(currentUserID, currentJokeID, rating, new AsyncHttpResponseHandler(){
					@Override
		            public void onStart() { }

					@Override
		            public void onSuccess(String response) {
						if (response == "1" || response.equals("1")) {
							singleJoke();
						} else {
							Toast.makeText(getApplicationContext(), "Unable to connect to server...", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
		            public void onFailure(Throwable e, String response) {
						Toast.makeText(getApplicationContext(), "Unable to connect to server...", Toast.LENGTH_SHORT).show();
					}

					@Override
		            public void onFinish() {

					}
				});
			}
		} else {
			showNetworkDialog();
		}
		} catch (Throwable e) {e.getMessage();}
	}
	
	@SuppressLint("UseValueOf")
	private void showCommentDialog() {
		commentDialog = new Dialog(ViewJokeActivity.this);
		commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		commentDialog.setContentView(R.layout.activity_post_comment);
		final EditText commentText = (EditText) commentDialog.findViewById(R.id.commentsHere);
		
		ImageButton imgbtn = (ImageButton) commentDialog.findViewById(R.id.dlgClose);
		imgbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentDialog.dismiss();
			}
		});
		
		
		// get submit button initing and its Oclick event
		ImageView commentButton = (ImageView) commentDialog.findViewById(R.id.commentSubmitButton);
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (commentText.getText().toString().trim().length() > 0) {
					boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(getApplicationContext()).isInternetOn();
					if (hasConnection) {

						currentUserID = dbHelper.getCurrentUserID();
						if (currentUserID.equals("")) currentUserID = "0";
						
						if (currentUserID.equals("0")) {
							showDialog();
						} else {

							JokeQuoteAsyncHttpClient.commentJoke(currentUserID, currentJokeID, commentText.getText().toString(), new AsyncHttpResponseHandler(){
								@Override
					            public void onStart() { }

								@Override
					            public void onSuccess(String response) {
									if (response == "1" || response.equals("1")) {
										
										Toast.makeText(ViewJokeActivity.this, "Your comment has been added!", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(), "Unable to connect to server...", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
					            public void onFailure(Throwable e, String response) {
									
								}

								@Override
					            public void onFinish() {System.gc();}
							});
							commentText.setText("");
							viewComments();
							commentDialog.dismiss();
							getJokeById(currentJokeID);
						}
					} else {
						showNetworkDialog();
					}
				} else {
					Toast.makeText(ViewJokeActivity.this, "Please fill-in the comment field...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		commentDialog.show();
	}
	
	/**
	 * Blank or whitespace-only text shows a toast; offline shows the network toast; a guest gets
	 * the sign-in prompt. A successful reply logs the analytics event and confirms with a toast.
	 */
	private void commentAJoke(final EditText commentText) {
		if (commentText.getText().toString().trim().length() > 0) {
			boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(getApplicationContext()).isInternetOn();
			if (hasConnection) {

				currentUserID = dbHelper.getCurrentUserID();
				if (currentUserID.equals("")) currentUserID = "0";
				
				if (currentUserID.equals("0")) {
					showDialog();
				} else {
					
					JokeQuoteAsyncHttpClient.commentJoke(currentUserID, currentJokeID, commentText.getText().toString(), new AsyncHttpResponseHandler(){
						@Override
			            public void onStart() { }

						@Override
			            public void onSuccess(String response) {
							if (response == "1" || response.equals("1")) {
								/**
								 * Start Track Google Analytics
								 */
								tracker.sendEvent("Social Component",  "Most Commented Jokes", ""+currentJokeID,  0L);
								/**
								 * End Google Analytics
								 */
								Toast.makeText(ViewJokeActivity.this, "Your comment has been added!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "Unable to connect to server...", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
			            public void onFailure(Throwable e, String response) {
							
						}

						@Override
			            public void onFinish(){System.gc();}
					});
					
					// The field is cleared and the comments and joke are reloaded right after
					// sending, without waiting for the post's reply. getJokeById calls
					// viewComments too, so the comments are requested twice.
					commentText.setText("");
					viewComments();
					getJokeById(currentJokeID);
				}
			} else {
				showNetworkDialog();
			}
		} else {
			Toast.makeText(this, "Please fill-in the comment field...", Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Reports a missing connection as a short toast instead of a dialog.
	 */
	private void showNetworkDialog() {
		Toast.makeText(getApplicationContext(), "No network found...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shown by the favorite handlers when a like or unlike reply is null.
	 */
	private void showErrorDialog() {
		Toast.makeText(getApplicationContext(), "Error connecting to server...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shown when the user swipes back from the first joke.
	 */
	private void showFirstDialog() {
		Toast.makeText(getApplicationContext(), "This is the first item!", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shown when the user swipes past the last joke or when the list holds one joke.
	 */
	private void showLastDialog() {
		Toast.makeText(getApplicationContext(), "This is the last item!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
	    /**
	     * Start Google Analitix Code
	     */
	    EasyTracker.getInstance().activityStart(this);
	    /**
	     * End Google Analitix Code
	     */
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  /**
	   * Start Google Analitix Code
	   */
	  EasyTracker.getInstance().activityStop(this);
	  /**
	   * End Google Analitix Code
	   */
	}

	@Override
	public void onResume() {
	    super.onResume();

	    // A session that is open or closed is passed to onSessionStateChange, so a login that
	    // finished while this screen was paused can still publish the pending post.
	    Session session = Session.getActiveSession();
	    if (session != null && (session.isOpened() || session.isClosed())) {
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Lets the lifecycle helper finish a Facebook login that returned through an activity
	    // result.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    
	    // Both dialogs are closed because a cancelled login or share would otherwise leave them
	    // showing.
	    if (resultCode == RESULT_CANCELED) {
			try {
				loadingDialog.dismiss();
				progressDialog.dismiss();
			} catch (Throwable e) {
			}
		}
	    
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The database is closed here and may already have been closed by onBackPressed.
		uiHelper.onDestroy();
		
		if (dbHelper != null) {
			dbHelper.closeDB();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_viewmenu, menu);
		return true;
	}
	
	/**
	 * Up behaves like back, and the shuffle item loads a random joke. Every item is reported as
	 * handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	 int itemId = item.getItemId();
	 
	 switch (itemId) {
	
	 case android.R.id.home:
		 onBackPressed();
		 break;
	 
	 case R.id.menu_random_joke:
		 /**
		  * Start Track Google Analytics
		  */
		 tracker.sendEvent("Single Joke Buttons",  "Shuffle Button", "No. of clicks of Shuffle Button",  0L);
		 /**
		  * End Google Analytics
		  */
		 randomJoke();
		 break;

	default:
		break;
	}
	 return true;
	}
	
	 @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // Activity-level touches go straight to the swipe detector.
	        return gestureDetector.onTouchEvent(event);
	 }

	/**
	 * Returns false so the scroll view still scrolls after the detector has seen the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onTouchEvent(event);
		return false;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views get the event first; the detector's result is then returned for every touch.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }
    
    /**
     * Closes the database, opens the screen recorded in activityId with CLEAR_TOP, then finishes.
     * Any other activityId, such as "2", only finishes.
     */
    @Override
    public void onBackPressed() {
    	if (dbHelper != null) dbHelper.closeDB();
    	
    	if(activityId.equals("0"))
		{
			Intent intent = new Intent(ViewJokeActivity.this, MainActivity.class);
			// "0" returns to MainActivity and "1" to SubMainActivity, both with id "0".
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("id", "0");
			startActivity(intent);
		}
    	else if(activityId.equals("1"))
		{
			Intent intent = new Intent(ViewJokeActivity.this, SubMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("id", "0");
			startActivity(intent);
		}
		else if(activityId.equals("3"))
		{
			// "3" returns to the category list with its name and id.
			Intent intent = new Intent(ViewJokeActivity.this, CategoryListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("catname", currentCatName);
			intent.putExtra("catid", currentCatId);
			intent.putExtra("id", "0");
			startActivity(intent);
		}
		else if(activityId.equals("4"))
		{
			Intent intent = new Intent(ViewJokeActivity.this, SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("query", query);
			intent.putExtra("id", "0");
			startActivity(intent);
		}
		else if(activityId.equals("5"))
		{
			
			// "5" returns to the favorites screen with id "1" and the query.
			Intent intent = new Intent(ViewJokeActivity.this, ProfFaveJokesFragmentActivity.class);	
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("query", query);
			intent.putExtra("id", "1");
			startActivity(intent);
		}
		finish();
    }
    
    /**
     * Like a joke
     * @param title
     * @param joke
     * @param date
     * @param author
     */
    private void likeAJoke(final String title, final String joke, final String date, final String author, final String rating, final String crating) {
    	final boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(ViewJokeActivity.this).isInternetOn();
    	
	    	if (dbHelper.isLiked(currentJokeID)) {
				likeAJoke.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
			} else if (!dbHelper.isLiked(currentJokeID)){
				likeAJoke.setBackgroundResource(R.drawable.btn_favorite_new);
			}
			likeAJoke.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (hasConnection) {
						currentUserID = dbHelper.getCurrentUserID();
						if (currentUserID.equals("")) currentUserID = "0";
						
						if (currentUserID.equals("0")) {
							showDialog();
						} else  {
							// A liked joke is unliked. A reply other than "0" deletes the local
							// favorite and shows the unliked icon; "0" shows an error toast and a
							// null reply shows the error dialog.
							if(dbHelper.isLiked(currentJokeID)) {
								likeAJoke.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
								JokeQuoteAsyncHttpClient.unlikeAJoke(currentUserID, currentJokeID, new AsyncHttpResponseHandler(){
									@Override
						            public void onStart() { }
	
									@Override
						            public void onSuccess(String response) {
										if (response != null) {
											
											if (!response.equals("0")) {
												Toast.makeText(ViewJokeActivity.this, "Unfavorite...", Toast.LENGTH_SHORT).show();
												dbHelper.deleteAFavorite(currentJokeID);
												likeAJoke.setBackgroundResource(R.drawable.btn_favorite_new);
											} else {
												Toast.makeText(ViewJokeActivity.this, "Error connecting to server.", Toast.LENGTH_SHORT).show();
											}
										} else {
											showErrorDialog();
										}
									}
	
									@Override
						            public void onFailure(Throwable e, String response) {
										
									}
	
									@Override
						            public void onFinish() {System.gc();}
								});
							} else if(!dbHelper.isLiked(currentJokeID)) {
								likeAJoke.setBackgroundResource(R.drawable.btn_favorite_new);
								JokeQuoteAsyncHttpClient.likeAJoke(currentUserID, currentJokeID, new AsyncHttpResponseHandler(){
									@Override
						            public void onStart() { }
	
									@Override
						            public void onSuccess(String response) {
										if (response != null) {
											
											if (!response.equals("0")) {
												Toast.makeText(ViewJokeActivity.this, "Added to Favorites...", Toast.LENGTH_SHORT).show();
												dbHelper.updateFavorite(currentJokeID, currentUserID);
												likeAJoke.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
												/**
												 * Start Track Google Analytics
												 */
												tracker.sendEvent("Social Component",  "Most Liked Jokes", ""+currentJokeID,  0L);
												/**
												 * End Google Analytics
												 */
											} else {
												Toast.makeText(ViewJokeActivity.this, "Error connecting to server.", Toast.LENGTH_SHORT).show();
											}
										} else {
											showErrorDialog();
										}
										
									}
	
									@Override
						            public void onFailure(Throwable e, String response) {
										
									}
	
									@Override
						            public void onFinish() {System.gc();}
								});
								
							}
						}
					} else {
						showNetworkDialog();
					}
				}
			});
    }
    
    /**
     * Fetches the joke's new ratings after a rating is accepted. onSuccess parses them and starts
     * updateRating, which shows the rate dialog. onFinish runs after it and reloads the joke so
     * the on-screen percentages match.
     */
    public void singleJoke() {
    	JokeQuoteAsyncHttpClient.viewSingleJoke(currentUserID, currentJokeID, new AsyncHttpResponseHandler(){
			@Override
	        public void onStart() {
			}

			@Override
	        public void onSuccess(String response) {
				if (response != null) {
					try {
						
						JSONArray jArray = new JSONArray(response);
						JSONObject json_data = null;
						
						// Each element overwrites the values, so the last element of the array
						// wins. A parse error is swallowed and the previous values are shown.
						for(int i=0;i<jArray.length();i++){
							json_data = jArray.getJSONObject(i);
							pwedeD = json_data.getString("rating");
							cornyD = json_data.getString("crating");
			     		}
					} catch (Throwable e) {
					}

					new updateRating().execute(response);
				}
			}

			@Override
	        public void onFailure(Throwable e, String response) {
				
			}

			@Override
	        public void onFinish() {
				
				getJokeById(currentJokeID);			
			}
		});
    }
    
    
    /**
     * Writes the raw response into the jokes table off the main thread, then shows the rate dialog
     * on the main thread once the write is done.
     */
    class updateRating extends AsyncTask<String, String, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String response = params[0];

            try {
				dbHelper.updateRating(response, "jokes", currentJokeID);
			} catch (Throwable e) {
			}
            
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
        	showRateDialog();
        }
    }
    
    /**
     * Shows the new percentages and the icon for the button pressed. Any Throwable, for example
     * from showing the dialog, is swallowed.
     */
    private void showRateDialog(){
    	try {
    		pwedeDialogText.setText("Pwede: "+pwedeD+"%");
        	cornyDialogText.setText("Corny: "+cornyD+"%");
        	if (setter == 1) {
        		pwedeDialog.setImageResource(R.drawable.ic_pwede_color);
        	} else if (setter == 0) {
        		pwedeDialog.setImageResource(R.drawable.ic_corny_color);
        	}
        	
        	custom.show();
		} catch (Throwable e) {
		}
    	
    }
    
    /**
     * Report the current joke as the current user; shows the next joke on success
     */
    private void reportAJoke() {
    	JokeQuoteAsyncHttpClient.reportAJoke(dbHelper.getCurrentUserName(), currentUserID, currentJokeID, new AsyncHttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(String response) {
    			super.onSuccess(response);
    			if (response.equals("1")) {
    				showNext();
    			} else {
    				Toast.makeText(getApplicationContext(), "Cannot connect to server", Toast.LENGTH_SHORT).show();
    			}
    		}
    		
		});
    }
    
    /**
     * Logs a view of the joke when online. The joke id is passed before the user id, and the reply
     * is only written to the debug log.
     */
    private void mostViewedJokes(String currentUserId, String currentJokeId) {
    	boolean hasConnection = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
    	if (hasConnection) {
    		
    		JokeQuoteAsyncHttpClient.viewJokeLogs(currentJokeId, currentUserId, new AsyncHttpResponseHandler(){
    			@Override
                public void onSuccess(String response) {
    				super.onSuccess(response);
    				if (response != null) {
    					Log.d("most viewed joke", response);
					}
        		}
        	});
    	}
    }
	
}
