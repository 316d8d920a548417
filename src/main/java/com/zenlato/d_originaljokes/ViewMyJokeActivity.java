/*
 * Shows one of the user's own jokes, read from the local jokes table, with its comments fetched
 * from the server, and lets the user swipe through the jokes in a list of ids, rate, favorite,
 * comment on, share or delete the joke. The shared state is currentJokeID, position and jokeID,
 * which always move together in showNext and showPrev, plus currentUserID, which most network
 * actions re-read from the database; an empty id is turned into "0", which sends the user to a
 * sign-in prompt. A rating goes rateAJoke, then singleJoke, then the updateRating task, then
 * showRateDialog, and either button on that dialog moves on to the next joke. Sharing by a
 * Facebook user goes through publishStory, and a pending flag that survives login and recreation
 * makes the post happen once the session opens.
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
 * Registered as the touch listener of the scroll view, so touches on the scrolling content also
 * reach the gesture detector that drives swiping.
 */
public class ViewMyJokeActivity extends SherlockActivity implements DBConstants, OnTouchListener {

	/**
	 * Rating result dialog, built once in onCreate and filled and shown by showRateDialog; both of
	 * its buttons end by moving to the next joke.
	 */
	Dialog custom;
	static final int CUSTOM_DIALOG_ID = 0;
	private DatabaseHelper dbHelper;
	private String currentUserID;
	private Dialog commentDialog;
	private String currentJokeID;
	private TextView viewTag;
	private TextView jokeText;
	private TextView authorText;
	/**
	 * Holds the comments that are on screen. getItem reads from this field, not from the list
	 * passed to layoutComments, so callers must hand layoutComments this same list.
	 */
	private ArrayList<Comment> commentsArrayList;
	private LinearLayout layout;
	private ProgressDialog progressDialog;
	private ProgressDialog loadingDialog;
	private TextView pwedeText;
	private TextView cornyText;
	private String shareBody;

	/**
	 * Ordered joke ids that the swipe gestures walk through; position is an index into it.
	 */
	private ArrayList<String> jokeID = new ArrayList<String>();

	private ViewFlipper mViewFlipper;
	private Animation mInFromRight;
	private Animation mOutToLeft;
	private Animation mInFromLeft;
	private Animation mOutToRight;
	GestureDetector gestureDetector;
	ScrollView scroller;
	/**
	 * Index into jokeID of the joke on screen, taken from the "position" extra.
	 */
	private int position;
	ImageView shareAJoke;
	ImageView likeAJoke;
	EditText commentAJoke;
	ImageView hitComment;
	RelativeLayout pwedeButton;
	RelativeLayout cornyButton;
	ImageView nextDialog;
	TextView pwedeDialogText;
	TextView cornyDialogText;
	ImageView closeDialog;
	ImageView pwedeDialog;
	ImageView deleteButton;
	/**
	 * Last rating chosen: 1 after pwede and 0 after corny. showRateDialog uses it to pick the
	 * image, and before any click it holds the int default of 0.
	 */
	int setter;
	String tags;
	Tracker tracker;
	private static String rating = "0";
	private UiLifecycleHelper uiHelper;
	/**
	 * Percentages filled by singleJoke from the server reply and shown in the rating dialog; they
	 * stay empty strings until a rating succeeds.
	 */
	String pwedeD = "";
	String cornyD = "";
	/**
	 * True while the rating buttons may be used. A rating click clears it and disables both
	 * buttons, and showNext, showPrev and showDialog set it back and re-enable them.
	 */
	boolean processClick;
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	/**
	 * Bundle key used to carry the pending-publish flag across activity recreation, for example
	 * while the login screen is in front.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set by publishStory just before it opens a login session, and cleared by
	 * onSessionStateChange right before the post, so a post waits for login and is sent once.
	 */
	private boolean pendingPublishReauthorization = false;

	/**
	 * Returns true when every element of subset is found in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Receives session state changes routed through the UiLifecycleHelper and passes them to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * The order matters here. Extras are read before getJokeById so the id and list are set, the
	 * views and dialogs are looked up before getJokeById fills them, and initAnimations creates
	 * the gestureDetector that onTouchEvent and dispatchTouchEvent use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_my_joke);

		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView("My Jokes Single Joke Screen");
		tracker = EasyTracker.getTracker();

		dbHelper = new DatabaseHelper(this);

		custom = new Dialog(this, R.style.FullHeightDialog);
		custom.setContentView(R.layout.dialog);

		pwedeDialog = (ImageView) custom.findViewById(R.id.pwedeDialog);
		nextDialog = (ImageView) custom.findViewById(R.id.nextDialog);
		// Next advances first and then dismisses; close dismisses first and then advances. Either
		// way the user lands on the next joke, or stays put on the last one.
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
		// With no extras, currentJokeID stays null and jokeID stays empty, so the query finds no
		// row and swiping has nothing to move to.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			currentJokeID = bundle.getString("id");
			position = bundle.getInt("position");
			// A passed "ids" list limits swiping to that list; without one, every id in the jokes
			// table from the helper is used.
			if (bundle.getStringArrayList("ids") != null) {
				jokeID = bundle.getStringArrayList("ids");
			} else
				jokeID = dbHelper.getAllJokeIds("jokes");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		authorText = (TextView) findViewById(R.id.viewAuthor);
		jokeText = (TextView) findViewById(R.id.viewJoke);
		viewTag = (TextView) findViewById(R.id.viewTagContents);

		shareAJoke = (ImageView) findViewById(R.id.social_share_a_joke);
		shareAJoke.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.sendEvent("Single Joke Buttons", "Share Button",
						"No. of clicks of Share Button", 0l);
				shareJoke();
			}
		});

		likeAJoke = (ImageView) findViewById(R.id.social_favorite_a_joke);

		// rating click events
		pwedeButton = (RelativeLayout) findViewById(R.id.social_pwede_button);
		processClick = true;
		// Both rating buttons are disabled at once so only one rating is sent per joke. "1" is
		// sent for pwede and "0" for corny. They are re-enabled when the user moves to another
		// joke or gets the sign-in prompt.
		pwedeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.sendEvent("Single Joke Buttons", "Rate Button",
						"No. of clicks of Pwede Button", 0l);
				if (processClick == true) {
					pwedeButton.setEnabled(false);
					pwedeButton.setClickable(false);
					cornyButton.setEnabled(false);
					cornyButton.setClickable(false);
				}
				processClick = false;
				rateAJoke("1");
				setter = 1;
			}
		});

		cornyButton = (RelativeLayout) findViewById(R.id.social_corny_button);
		cornyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.sendEvent("Single Joke Buttons", "Rate Button",
						"No. of clicks of Corny Button", 0l);
				if (processClick == true) {
					cornyButton.setEnabled(false);
					cornyButton.setClickable(false);
					pwedeButton.setEnabled(false);
					pwedeButton.setClickable(false);
				}
				processClick = false;
				rateAJoke("0");
				setter = 0;
			}
		});

		likeAJoke = (ImageView) findViewById(R.id.social_favorite_a_joke);

		commentAJoke = (EditText) findViewById(R.id.social_comment_a_joke);
		hitComment = (ImageView) findViewById(R.id.social_comment_button);
		hitComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.sendEvent("Single Joke Buttons", "Comment Button",
						"No. of clicks of Comment Button", 0l);
				// The keyboard is hidden after the comment request has been queued, and any
				// exception from either step is swallowed.
				try {
					commentAJoke(commentAJoke);
					InputMethodManager imm = (InputMethodManager) getBaseContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentAJoke.getWindowToken(), 0);
				} catch (Throwable tx) {
				}
			}
		});

		pwedeDialogText = (TextView) custom.findViewById(R.id.pwedeDialogText);
		cornyDialogText = (TextView) custom.findViewById(R.id.cornyDialogText);

		pwedeText = (TextView) findViewById(R.id.pwedeText);
		cornyText = (TextView) findViewById(R.id.cornyText);

		deleteButton = (ImageView) findViewById(R.id.deleteButton);
		// Deleting asks for confirmation first; only YES calls deleteAJoke and records the
		// analytics event.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						ViewMyJokeActivity.this);
				dialog.setTitle("Confirm delete..");
				dialog.setMessage("Are you sure you want to delete this?");
				dialog.setIcon(R.drawable.delete_selector);
				dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAJoke();
						tracker.sendEvent("Single Joke Buttons",
								"Delete Button",
								"No. of clicks of Delete Button", 0l);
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
		});

		// progressDialog covers Facebook publishing and loadingDialog covers joke loading; keeping
		// them apart lets each flow dismiss its own dialog.
		progressDialog = new ProgressDialog(this);
		loadingDialog = new ProgressDialog(this);

		commentsArrayList = new ArrayList<Comment>();
		layout = (LinearLayout) findViewById(R.id.commentLayout);

		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		scroller = (ScrollView) findViewById(R.id.scroller);
		scroller.setOnTouchListener(this);

		// An empty stored user id means no one is signed in and is normalized to "0". Each action
		// re-reads the id because the user can sign in from ProfileActivity while this screen
		// stays alive.
		currentUserID = dbHelper
				.getCurrentUserID();
		if (currentUserID.equals(""))
			currentUserID = "0";
		
		// The helper must get every lifecycle call (create, resume, pause, destroy, save state and
		// activity result) for the Facebook session to track login results; each override below
		// forwards to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// The restored flag lets a login that finishes after recreation still trigger the post.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}

		// Loads the starting joke, its favorite icon and its comments.
		getJokeById(currentJokeID);
		initAnimations();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Publishes once, only when a publish is pending and the session has opened. The flag is
	 * cleared before posting so a repeated callback does not post twice.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// onResume also calls this for an opened or closed session, so a login that completed
		// while the activity was paused still publishes.
		if (state.isOpened()) {
			if (pendingPublishReauthorization) {
				pendingPublishReauthorization = false;
				publishStory();
			}
		}
	}

	/**
	 * Reuses the active session unless it is missing or closed. An open session posts to me/feed.
	 * Otherwise a new session is opened for publishing through web login, and the post is sent
	 * once it has opened.
	 */
	private void publishStory() {
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(this).build();
			Session.setActiveSession(session);
		}

		if (session.isOpened()) {

			// The message is shareBody, which shareJoke builds right before calling here; the
			// other fields add a link, picture and description to the post.
			Bundle postParams = new Bundle();
			postParams.putString("message", shareBody);
			postParams.putString("link",
					"https://play.google.com/store/apps/details?id=com.zenlato.d_originaljokes");
			postParams
					.putString("picture",
							"http://cdn.example/jqap-ws/launcher.png");
			postParams
					.putString("description",
							"Download d' original jokes app now to enjoy daily pinoy jokes!");

			// Runs when the post request finishes. It reports the error message or success and
			// always dismisses the progress dialog that shareJoke showed.
			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(getApplicationContext(),
								"Error: " + error.getErrorMessage(),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								"Successfully posted!", Toast.LENGTH_SHORT)
								.show();
					}
					try {
						progressDialog.dismiss();
					} catch (Throwable tx) {
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams,
					HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();

		} else if (!session.isOpened()) {

			// Login uses the web dialog rather than single sign-on and asks for email and
			// publish_stream. The pending flag is set before opening so that onSessionStateChange
			// posts once the new session reports opened.
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			openRequest.setCallback(null);
			List<String> permissions = new ArrayList<String>();
			permissions.add("email");
			permissions.add("publish_stream");
			openRequest.setPermissions(permissions);

			Session newSession = new Session.Builder(this).build();
			Session.setActiveSession(newSession);
			pendingPublishReauthorization = true;
			newSession.openForPublish(openRequest);

		}
	}

	/**
	 * listJokes is the same list object as jokeID, so the shuffle reorders jokeID itself and
	 * position is not updated. The first id after shuffling is loaded and marked read; an empty
	 * list makes get(0) throw IndexOutOfBoundsException.
	 */
	private void randomJoke() {
		ArrayList<String> listJokes = jokeID;
		Collections.shuffle(listJokes);
		String theJoke = listJokes.get(0);
		currentJokeID = theJoke;
		getJokeById(theJoke);
		dbHelper.updateIsRead(theJoke);
	}

	@SuppressWarnings("unused")
	private void commentJoke() {
		boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
		if (FOUND_CONNECTION) {
			if (currentUserID.equals("0")) {
				showDialog();
			} else {
				showCommentDialog();
			}
		} else {
			showNetworkDialog();
		}
	}

	/**
	 * Deletion needs a connection and a signed-in user. The server reply "1" means deleted: the
	 * local row is then removed and onBackPressed returns to the list. Any other reply shows a
	 * toast, a null reply shows the error toast, a transport failure does nothing, and any
	 * exception is swallowed.
	 */
	private void deleteAJoke() {
		try {
			boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
			if (FOUND_CONNECTION) {

				currentUserID = dbHelper
						.getCurrentUserID();
				if (currentUserID.equals(""))
					currentUserID = "0";

				if (currentUserID.equals("0")) 
					showDialog();
				else {
					JokeQuoteAsyncHttpClient.deleteJoke(currentUserID,
							currentJokeID,
							new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess(String response) {
									if (response != null) {
										if (response.equals("1")) {
											dbHelper.deleteAJoke(currentJokeID);
											onBackPressed();
										} else {
											Toast.makeText(
													ViewMyJokeActivity.this,
													"Error connecting to server.",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										showErrorDialog();
									}
								}

								@Override
								public void onFailure(Throwable e,
										String response) {
								}

								@Override
								public void onFinish() {
									System.gc();
								}
							});
				}
			} else {
				showNetworkDialog();
			}
		} catch (Throwable tx) {
		}
	}

	/**
	 * Sets the heart icon from the local liked state and installs the click handler.
	 * FOUND_CONNECTION is captured when the joke loads, not when the heart is tapped. The disabled
	 * drawable marks a liked joke.
	 */
	private void likeAJoke(final String title, final String joke,
			final String date, final String author, final String rating,
			final String crating) {

		final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
		
		if (dbHelper.isLiked(currentJokeID)) {
			likeAJoke
					.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
		} else if (!dbHelper.isLiked(currentJokeID)) {
			likeAJoke.setBackgroundResource(R.drawable.btn_favorite_new);
		}
		likeAJoke.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (FOUND_CONNECTION) {
					currentUserID = dbHelper
							.getCurrentUserID();
					if (currentUserID.equals(""))
						currentUserID = "0";

					if (currentUserID.equals("0"))
						showDialog();
					else if (dbHelper.isLiked(currentJokeID)) {
						likeAJoke
								.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
						JokeQuoteAsyncHttpClient.unlikeAJoke(currentUserID,
								currentJokeID, new AsyncHttpResponseHandler() {

									@Override
									public void onStart() {
									}

									@Override
									public void onSuccess(String response) {
										if (response != null) {
											if (response.equals("0")) {
												Toast.makeText(
														ViewMyJokeActivity.this,
														"Error connecting to server.",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														ViewMyJokeActivity.this,
														"Unfavorite...",
														Toast.LENGTH_SHORT)
														.show();
												dbHelper.deleteAFavorite(currentJokeID);
												likeAJoke
														.setBackgroundResource(R.drawable.btn_favorite_new);
											}
										} else {
											showErrorDialog();
										}
									}

									@Override
									public void onFailure(Throwable e,
											String response) {
									}

									@Override
									public void onFinish() {
										System.gc();
									}
								});

					} else if (!dbHelper.isLiked(currentJokeID)) {
						likeAJoke.setBackgroundResource(R.drawable.btn_favorite_new);
						JokeQuoteAsyncHttpClient.likeAJoke(currentUserID,
								currentJokeID, new AsyncHttpResponseHandler() {

									@Override
									public void onStart() {
									}

									@Override
									public void onSuccess(String response) {
										if (response != null) {
											if (response.equals("0")) {
												Toast.makeText(
														ViewMyJokeActivity.this,
														"Error connecting to server.",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														ViewMyJokeActivity.this,
														"Added to Favorites...",
														Toast.LENGTH_SHORT)
														.show();
												dbHelper.updateFavorite(currentJokeID, currentUserID);
												likeAJoke
														.setBackgroundResource(R.drawable.btn_favorite_disabled_new);
												tracker.sendEvent("Social Component",
														"Most Liked Jokes", "" +currentJokeID, 0l);
											}
										} else {
											showErrorDialog();
										}
									}

									@Override
									public void onFailure(Throwable e,
											String response) {
									}

									@Override
									public void onFinish() {
										System.gc();
									}
								});
					}
				} else {
					showNetworkDialog();
				}
			}
		});
	}

	/**
	 * The share text is the joke plus "posted " and the author label, which already starts with
	 * "by: ". For example, joke "Knock knock" by "by: user1" gives "Knock knock\nposted by:
	 * user1". Users whose stored bio is exactly "facebook user" post to their timeline; everyone
	 * else gets an app chooser.
	 */
	private void shareJoke() {
		final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
		if (FOUND_CONNECTION) {
			String bio = dbHelper.getCurrentUserBio();
			shareBody = jokeText.getText().toString() + "\n" + "posted "
					+ authorText.getText().toString();
			if (bio.equals("facebook user")) {
				try {
					progressDialog.show();
					progressDialog.setMessage("Publishing to your timeline...");
					tracker.sendEvent("Social Component",
							"Most Shared Jokes", "" +currentJokeID, 0l);
				} catch (Throwable t) {
				}
				publishStory();
			} else {

				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				List<ResolveInfo> resInfo = getPackageManager()
						.queryIntentActivities(shareIntent, 0);
				// One targeted text/plain intent is built per app that can handle ACTION_SEND,
				// except the excluded package. The first kept intent becomes the chooser's main
				// one and the rest are offered as initial intents, so remove(0) needs at least one
				// kept target.
				if (!resInfo.isEmpty()) {
					for (ResolveInfo resolveInfo : resInfo) {
						String packageName = resolveInfo.activityInfo.packageName;
						Intent targetedShareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						targetedShareIntent.setType("text/plain");
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"subject to be shared");
						// the Facebook app is left out of the chooser
						if (!packageName.equals("com.facebook.katana")) {
							// This subject replaces the one put a few lines above, for each target
							// that is kept.
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,
									"subject here");
							targetedShareIntent
									.putExtra(Intent.EXTRA_TEXT,
											shareBody
													+ "\n Download d' original app now to enjoy daily pinoy jokes: "
													+ "https://play.google.com/store/apps/details?id=com.zenlato.d_originaljokes");
							targetedShareIntent.setPackage(packageName);
							targetedShareIntents.add(targetedShareIntent);
						}
					}
					Intent chooserIntent = Intent.createChooser(
							targetedShareIntents.remove(0),
							"Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents
									.toArray(new Parcelable[] {}));
					startActivity(chooserIntent);
				}
			}
		} else {
			showNetworkDialog();
		}
	}

	@SuppressLint("UseValueOf")
	private void getJokeById(String id) {
		try {
			loadingDialog.show();
			loadingDialog.setMessage("Loading...");
		} catch (Throwable t) {
		}
		Cursor cursor = dbHelper
				.executeSQL("SELECT * FROM jokes WHERE id="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(id)));

		while (cursor.moveToNext()) {

			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			String joke = cursor.getString(cursor
					.getColumnIndex("joke"));
			String date = cursor.getString(cursor
					.getColumnIndex("date_created"));
			String author = cursor.getString(cursor
					.getColumnIndex("author"));
			String rating = cursor.getString(cursor
					.getColumnIndex("rating"));
			String crating = cursor.getString(cursor
					.getColumnIndex("crating"));
			String tag = cursor.getString(cursor
					.getColumnIndex("tags"));
			this.tags = tag;

			// The like handler is reinstalled for each loaded joke so its click uses the current
			// joke's liked state.
			likeAJoke(title, joke, date, author, rating, crating);
			// rating and crating are stored as percentages: pwede and corny shares.
			pwedeText.setText("Pwede: " + rating + "%");
			cornyText.setText("Corny: " + crating + "%");

			// strip the Facebook marker from the author name
			if (author.contains("XYFB")) {
				author = author.replace("XYFB", "");
				authorText.setText("by: " + author);
			} else {
				authorText.setText("by: " + author);
			}

			jokeText.setText(cursor.getString(cursor
					.getColumnIndex("joke")));
			if (tag == null) {
				viewTag.setText("");
			} else {
				viewTag.setText(tag);
			}
		}
		cursor.close();
		layout.removeAllViews();
		// Clears the old joke's comments so an empty server reply renders the empty view instead
		// of stale comments.
		commentsArrayList.clear();
		viewComments();
	}

	/**
	 * Shows a "Loading comments..." placeholder, then requests the comments. A non-empty reply is
	 * parsed into commentsArrayList and rendered, and an empty reply renders the current list,
	 * which getJokeById has already cleared, as the empty view. Offline, the empty view appears
	 * with its text hidden. loadingDialog is dismissed as soon as the request is queued, not when
	 * the comments arrive.
	 */
	private void viewComments() {
		layoutLoadingComments();
		final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient.getInstance(this).isInternetOn();
		if (FOUND_CONNECTION) {
			JokeQuoteAsyncHttpClient.viewCommentsOfJoke(currentUserID,
					currentJokeID, new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(String response) {
							if (response != null && !response.equals("")
									&& response != "") {
								commentsArrayList = JokeQuoteAsyncHttpClient
										.commentsArrayList(response);
								layoutComments(commentsArrayList);
							} else {
								layoutComments(commentsArrayList);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
						}

						@Override
						public void onFinish() {
							System.gc();
						}
					});
		} else {
			layoutNoNetworkComments();
		}
		try {
			loadingDialog.dismiss();
		} catch (Throwable t) {
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void layoutComments(ArrayList<Comment> commentsList) {
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An empty list shows the empty view with its default text.
		if (commentsList.size() == 0) {
			View viewComment = inflater.inflate(R.layout.activity_empty, null);
			layout.addView(viewComment);
		} else {
			for (int i = 0; i < commentsList.size(); i++) {
				View viewComment = inflater.inflate(R.layout.list_comments,
						null);
				final Comment comment = getItem(i);
				if (comment != null) {
					TextView textViewCommentUser = (TextView) viewComment
							.findViewById(R.id.commentAuthor);
					// Removes the marker from the commentator name and writes the result back into
					// the Comment, so later renders see the cleaned name.
					if (comment.commentator.contains("XYFB")) {
						comment.commentator = comment.commentator.replace(
								"XYFB", "");
						textViewCommentUser.setText(comment.commentator);
					} else {
						textViewCommentUser.setText(comment.commentator);
					}

					TextView textViewCommentDate = (TextView) viewComment
							.findViewById(R.id.commentTimestamp);
					// Timestamps are parsed as "yyyy-MM-dd HH:mm:ss" and shown relative to now
					// with a minimum resolution of 0 ms; a comment created two hours ago reads
					// like "2 hours ago". If parsing fails, the stack trace is printed and the
					// timestamp view keeps its layout text.
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date parsedTimeStamp = sdf.parse(comment.dateCreated);
						Date now = new Date();
						long nowTime = now.getTime();
						long parsedTime = parsedTimeStamp.getTime();
						textViewCommentDate.setText(DateUtils
								.getRelativeTimeSpanString(parsedTime,
										nowTime, 0L));
					} catch (Exception e) {
						e.printStackTrace();
					}

					TextView textViewComment = (TextView) viewComment
							.findViewById(R.id.commentText);
					textViewComment.setText(comment.comment);
				}
				layout.addView(viewComment);
			}
		}
		// Invalidates the content view so the new comment rows are redrawn.
		getWindow().getDecorView().findViewById(android.R.id.content)
				.invalidate();
	}

	/**
	 * Reuses the empty layout but hides its text, leaving a blank comment area when there is no
	 * connection.
	 */
	private void layoutNoNetworkComments() {
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewComment = inflater.inflate(R.layout.activity_empty, null);
		TextView empty = (TextView) viewComment.findViewById(R.id.emptyOrText);
		empty.setVisibility(View.INVISIBLE);
		layout.addView(viewComment);
		getWindow().getDecorView().findViewById(android.R.id.content)
				.invalidate();
	}

	private void layoutLoadingComments() {
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewComment = inflater.inflate(R.layout.activity_empty, null);
		TextView empty = (TextView) viewComment.findViewById(R.id.emptyOrText);
		empty.setText("Loading comments...");
		layout.addView(viewComment);
		getWindow().getDecorView().findViewById(android.R.id.content)
				.invalidate();
	}

	private Comment getItem(int i) {
		return commentsArrayList.get(i);
	}

	/**
	 * Each slide lasts 500 ms with an accelerate interpolator. Offsets are fractions of the
	 * parent's width: in-from-right starts one full width to the right (+1.0) and ends at 0, and
	 * out-to-left moves from 0 to -1.0. The flipper's listener returns false when the detector
	 * handled the event and true otherwise.
	 */
	private void initAnimations() {

		mInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mInFromRight.setDuration(500);
		AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
		mInFromRight.setInterpolator(accelerateInterpolator);

		mInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mInFromLeft.setDuration(500);
		mInFromLeft.setInterpolator(accelerateInterpolator);

		mOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mOutToRight.setDuration(500);
		mOutToRight.setInterpolator(accelerateInterpolator);

		mOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mOutToLeft.setDuration(500);
		mOutToLeft.setInterpolator(accelerateInterpolator);

		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event))
					return false;
				else
					return true;
			}
		});

	}

	/**
	 * The rating buttons are re-enabled even when nothing moves. With five ids and position 4 the
	 * method returns at once. Otherwise position, the flipper, currentJokeID and the loaded joke
	 * advance together, and the new joke is marked read. Exceptions are swallowed.
	 */
	private void showNext() {
		try {
			processClick = true;
			cornyButton.setEnabled(true);
			cornyButton.setClickable(true);
			pwedeButton.setEnabled(true);
			pwedeButton.setClickable(true);
			if (position >= jokeID.size() - 1) return;
			position++;
			mViewFlipper.setInAnimation(mInFromRight);
			mViewFlipper.setOutAnimation(mOutToLeft);
			mViewFlipper.showNext();
			// position indexes jokeID and stays within 0..size-1: on the last joke it is not moved.
			currentJokeID = jokeID.get(position);
			layout.removeAllViews();
			getJokeById(currentJokeID);
			dbHelper.updateIsRead(currentJokeID);
		} catch (Throwable t) {
		}
	}

	/**
	 * No lower bound is checked here; onFling calls this only when position is the last index or
	 * lies between the ends, so position is above 0 whenever it runs. An out-of-range index throws
	 * inside the try and is swallowed.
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
		} catch (Throwable t) {
		}
	}

	/**
	 * Re-enables the rating buttons because the rating did not go through. OK opens
	 * ProfileActivity with a "from" extra.
	 */
	private void showDialog() {
		processClick = true;
		cornyButton.setEnabled(true);
		cornyButton.setClickable(true);
		pwedeButton.setEnabled(true);
		pwedeButton.setClickable(true);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Authentication");
		alertDialogBuilder
				.setMessage(
						"You should sign-up or sign-in to use this feature...")
				.setCancelable(true)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										ViewMyJokeActivity.this,
										ProfileActivity.class);
								intent.putExtra("from", "ViewJokeActivity");
								startActivity(intent);
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The rating is "1" or "0" as set by the button clicks. The analytics event is sent before the
	 * request. A "1" reply calls singleJoke to refresh the percentages; any other reply, or a
	 * transport failure, shows a toast.
	 */
	private void rateAJoke(final String rating) {
		final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient
				.getInstance(getApplicationContext()).isInternetOn();

		if (FOUND_CONNECTION) {
			currentUserID = dbHelper
					.getCurrentUserID();
			if (currentUserID.equals(""))
				currentUserID = "0";

			if (currentUserID.equals("0"))
				showDialog();

			else {
				tracker.sendEvent("Social Component",
						"Most Rated Jokes", "" +currentJokeID, 0l);

				JokeQuoteAsyncHttpClient.rateJoke(currentUserID,
						currentJokeID, rating, new AsyncHttpResponseHandler() {
							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(String response) {
								if (response == "1" || response.equals("1")) {

									singleJoke();
										
								} else {
									Toast.makeText(getApplicationContext(),
											"Unable to connect to server...",
											Toast.LENGTH_SHORT).show();
								}												
							}

							@Override
							public void onFailure(Throwable e, String response) {
								Toast.makeText(getApplicationContext(),
										"Unable to connect to server...",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFinish() {
							}
						});
			}
		}

		else {
			showNetworkDialog();
		}
	}
	
	/**
	 * Fetches the joke again as a JSON array. The rating and crating of the last element go into
	 * pwedeD and cornyD, and parse errors are ignored. updateRating then stores the reply and
	 * shows the rating dialog. onFinish runs after success or failure, shows the toast and reloads
	 * the joke from the database.
	 */
	public void singleJoke() {
		JokeQuoteAsyncHttpClient.viewSingleJoke(currentUserID,
				currentJokeID, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String response) {							
							if (response != null) {
								try {									
									JSONArray jArray = new JSONArray(response);
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject json_data = jArray
												.getJSONObject(i);
										pwedeD = json_data.getString("rating");
										cornyD = json_data
												.getString("crating");
									}
								} catch (Throwable tx) {
								}
								new updateRating().execute(response);
								new updateRating().execute(response);
							}
					}

					@Override
					public void onFailure(Throwable e, String response) {
					}

					@Override
					public void onFinish() {
						Toast.makeText(
								ViewMyJokeActivity.this,
								"You rated a joke!",
								Toast.LENGTH_SHORT).show();
						getJokeById(currentJokeID);
					}
				});
	}

	@SuppressLint("UseValueOf")
	private void showCommentDialog() {

		commentDialog = new Dialog(ViewMyJokeActivity.this);
		commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		commentDialog.setContentView(R.layout.activity_post_comment);

		final EditText commentText = (EditText) commentDialog
				.findViewById(R.id.commentsHere);
		ImageButton imgbtn = (ImageButton) commentDialog
				.findViewById(R.id.dlgClose);
		imgbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				commentDialog.dismiss();
			}
		});
		ImageView commentButton = (ImageView) commentDialog
				.findViewById(R.id.commentSubmitButton);
		commentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (commentText.getText().toString().trim().length() > 0) {
					final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient
							.getInstance(getApplicationContext())
							.isInternetOn();

					if (FOUND_CONNECTION) {

						currentUserID = dbHelper
								.getCurrentUserID();
						if (currentUserID.equals(""))
							currentUserID = "0";

						if (currentUserID.equals("0"))
							showDialog();

						else {
							JokeQuoteAsyncHttpClient.commentJoke(currentUserID,
									currentJokeID, commentText.getText()
											.toString(),
									new AsyncHttpResponseHandler() {
										@Override
										public void onStart() {
										}

										@Override
										public void onSuccess(String response) {
											if (response == "1"
													|| response.equals("1")) {
												Toast.makeText(
														ViewMyJokeActivity.this,
														"Your comment has been added!",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														getApplicationContext(),
														"Unable to connect to server...",
														Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void onFailure(Throwable e,
												String response) {
										}

										@Override
										public void onFinish() {
											System.gc();
										}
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
					Toast.makeText(ViewMyJokeActivity.this,
							"Please fill-in the comment field...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		commentDialog.show();
	}

	/**
	 * The comment must contain non-blank text. After the request is queued, the field is cleared
	 * and the comments and joke are reloaded straight away; success, which the server signals with
	 * "1", only logs the event and shows a toast.
	 */
	private void commentAJoke(EditText commentText) {

		if (commentText.getText().toString().trim().length() > 0) {
			final boolean FOUND_CONNECTION = JokeQuoteAsyncHttpClient
					.getInstance(getApplicationContext()).isInternetOn();

			if (FOUND_CONNECTION) {

				currentUserID = dbHelper
						.getCurrentUserID();
				if (currentUserID.equals(""))
					currentUserID = "0";

				if (currentUserID.equals("0"))
					showDialog();

				else {
					JokeQuoteAsyncHttpClient.commentJoke(currentUserID,
							currentJokeID, commentText.getText().toString(),
							new AsyncHttpResponseHandler() {
								@Override
								public void onStart() {
								}

								@Override
								public void onSuccess(String response) {
									if (response == "1"
											|| response.equals("1")) {
										tracker.sendEvent("Social Component",
												"Most Commented Jokes", "" +currentJokeID, 0l);
										Toast.makeText(
												ViewMyJokeActivity.this,
												"Your comment has been added!",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												getApplicationContext(),
												"Unable to connect to server...",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(Throwable e,
										String response) {
								}

								@Override
								public void onFinish() {
									System.gc();
								}
							});
					commentText.setText("");
					viewComments();
					getJokeById(currentJokeID);
				}
			} else {
				showNetworkDialog();
			}
		} else {
			Toast.makeText(ViewMyJokeActivity.this,
					"Please fill-in the comment field...", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * These helpers show toasts despite their names; they are used for offline, server error and
	 * end-of-list messages.
	 */
	private void showNetworkDialog() {
		Toast.makeText(getApplicationContext(), "No network found...",
				Toast.LENGTH_SHORT).show();
	}

	private void showErrorDialog() {
		Toast.makeText(getApplicationContext(),
				"Error connecting to server...", Toast.LENGTH_SHORT).show();
	}

	private void showFirstDialog() {
		Toast.makeText(getApplicationContext(), "This is the first item!",
				Toast.LENGTH_SHORT).show();
	}

	private void showLastDialog() {
		Toast.makeText(getApplicationContext(), "This is the last item!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The thresholds are in pixels and pixels per second. A fling drifting more than 150 px
	 * vertically is ignored. Otherwise it must travel over 10 px horizontally at over 20 px/s:
	 * starting at x 300 and ending at 200 with velocityX -800 counts as a leftward swipe and goes
	 * to the next joke.
	 */
	private class MyGestureDetector extends SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 10;
		private static final int SWIPE_MAX_OFF_PATH = 150;
		private static final int SWIPE_THRESHOLD_VELOCITY = 20;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// With a single joke, any fling only shows the last-item toast.
			if (jokeID.size() == 1) {
				showLastDialog();
			} else if (position == 0) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showNext();
				} else {
					showFirstDialog();
				}
			} else if (position == jokeID.size() - 1) {
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showPrev();
				} else {
					showLastDialog();
				}
			} else {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showNext();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					showPrev();
				}
			}
			// The superclass returns false, so a fling that changed the joke is still reported as
			// not consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Runs the state handler for sessions that are already opened or closed, since their
		// callbacks may have fired while the activity was not active.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Dialogs left open by a cancelled login are closed.
		if (resultCode == RESULT_CANCELED) {
			try {
				loadingDialog.dismiss();
				progressDialog.dismiss();
			} catch (Throwable ts) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * Closes the database helper after the session helper is torn down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		if (dbHelper != null) {
			dbHelper.closeDB();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.actionbar_viewmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
		// Up goes through the same custom back handling; the random item loads a shuffled joke.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_random_joke:
			tracker.sendEvent("Single Joke Buttons",
					"Shuffle Button", "No. of clicks of Shuffle Button", 0l);
			randomJoke();
			break;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Forwards scroll view touches to the gesture detector and returns false so the scroll view
	 * still scrolls.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onTouchEvent(event);
		return false;
	}

	/**
	 * Every touch is first dispatched to the views as usual and then fed to the gesture detector,
	 * whose result is returned; swipes are seen even when a child view handles the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Does not call the superclass. It closes the database and opens the jokes list activity with
	 * "id" set to "2", clearing the activities above it.
	 */
	@Override
	public void onBackPressed() {
		if (dbHelper != null) {
			dbHelper.closeDB();
		}
		Intent intent = new Intent(this, ProfFaveJokesFragmentActivity.class);
		intent.putExtra("id", "2");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Fills the dialog with the percentages from singleJoke and picks the pwede image for setter 1
	 * or the corny image for setter 0. Failures, such as showing a dialog while the activity is
	 * finishing, are swallowed.
	 */
	private void showRateDialog() {
		try {
			pwedeDialogText.setText("Pwede: " + pwedeD + "%");
			cornyDialogText.setText("Corny: " + cornyD + "%");

			if (setter == 1)
				pwedeDialog.setImageResource(R.drawable.ic_pwede_color);
			else if (setter == 0)
				pwedeDialog.setImageResource(R.drawable.ic_corny_color);

			custom.show();
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Writes the raw server reply into the jokes table for currentJokeID on a background thread,
	 * then shows the rating dialog on the UI thread. Database errors are swallowed, so the dialog
	 * is shown whether or not the write succeeded.
	 */
	class updateRating extends AsyncTask<String, String, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... response) {
			try {
				dbHelper.updateRating(response[0], "jokes", currentJokeID);
			} catch (Throwable tx) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] strings) {
			showRateDialog();
		}
	}
}
