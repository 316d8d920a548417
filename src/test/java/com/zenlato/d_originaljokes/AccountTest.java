/*
 * Drives the account screens end to end under Robolectric against the local jokes server. Each
 * test launches activities, types and clicks, then waits on the latest toast, the next started
 * intent, the server's request log or the database. The sign-in and sign-up forms are checked in
 * the order their checks fire, each bad field first and then the server's answers, with failures
 * forced through SERVER.failing. The Facebook tests depend on the account given to
 * Session.setAccount, which startFresh resets to none.
 */
package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.facebook.Session;
import com.zenlato.d_originaljokes.adapter.FBProfViewPagerAdapter;
import com.zenlato.d_originaljokes.adapter.ProfViewPagerAdapter;
import com.zenlato.d_originaljokes.fragments.FBProfileFragment;
import com.zenlato.d_originaljokes.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J12 to J16: signing in and up, with email or Facebook, the profile tabs and the profile page. */
public class AccountTest extends AppTest {

	/**
	 * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>". This
	 * lookup therefore finds a page only while the pager's adapter uses that scheme and the page
	 * has been created.
	 */
	static Fragment page(ProfFaveJokesFragmentActivity tabs, int position) {
		return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/**
	 * Returns the message a form put on a field with setError, or null when the field shows none,
	 * so a test can tell which check stopped the submit.
	 */
	static String error(android.app.Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void signInChecksItsFieldsAndTheServerAnswer() {
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		// With every field empty, the form stops at its completeness check before any address or
		// length check.
		click(profile, R.id.loginButton);
		assertEquals("Please complete all fields...", toast());

		// "juan@example" is refused while the password secret1 would pass, so the error lands on
		// the email field alone.
		type(profile, R.id.loginUsername, "juan@example");
		type(profile, R.id.loginPassword, "secret1");
		click(profile, R.id.loginButton);
		assertEquals("Invalid email address", error(profile, R.id.loginUsername));

		type(profile, R.id.loginUsername, "juan@example.com");
		// Five characters, one short of the six the form asks for.
		type(profile, R.id.loginPassword, "12345");
		click(profile, R.id.loginButton);
		assertEquals("You must have atleast 6 characters in your password", error(profile, R.id.loginPassword));

		// A well-formed but wrong password reaches the server. The rejection shows only as a toast
		// after the reply, so the test polls for it.
		type(profile, R.id.loginPassword, "secret9");
		click(profile, R.id.loginButton);
		waitFor("the answer", () -> "Incorrect username/password...".equals(toast()));
		// The failed attempt stores no user.
		assertEquals("", db.getCurrentUserID());
		// The server logs a POST as "POST <endpoint>?<body>", so this reads the form body of the
		// first login.
		assertTrue(asked("POST login").get(0).contains("email=juan@example.com"));
		assertTrue(asked("login").isEmpty()); // the password travels in the body, not in the address
	}

	@Test
	public void signingInStoresTheUserAndBringsInTheirFavoritesAndJokes() {
		// Before signing in, user 1 likes joke 102 on the server, so the sign-in has to bring that
		// favorite into the database.
		ask("likeAJoke?current_user_id=1&joke_id=102");
		signIn("juan@example.com", "secret1");

		assertEquals("1", db.getCurrentUserID());
		assertEquals("Juan", db.getCurrentUserName());
		// The ids flagged in is_favorite; the like made above is the only one.
		assertEquals("[102]", db.getAllFavoriteOrMyJokeIds("is_favorite").toString());
		// The user's own jokes come down too, 14 of them in the server's seed data.
		assertEquals(14, db.getSizeofJokesByMyJokes());
		// Signing in also asks the server for the user's ban notices.
		assertTrue(asked("checkBanNotif").get(0).contains("current_user_id=1"));
	}

	@Test
	public void aReportedJokeIsWarnedAboutAndDeletedOnTheNextSignIn() {
		// firstStart stores the feeds, so joke 107 is in the database before it is reported.
		firstStart();
		// User 2 reports joke 107, which belongs to the user who then signs in.
		ask("reportAJoke?reporter_name=Maria&current_user_id=2&joke_id=107");
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		type(profile, R.id.loginUsername, "juan@example.com");
		type(profile, R.id.loginPassword, "secret1");
		click(profile, R.id.loginButton);

		// The warning is an alert built after the login reply arrives, so the test polls for it
		// instead of checking once.
		waitFor("the warning", () -> alert() != null && "Warning".equals(shadowOf(alert()).getTitle()));
		// The reported joke stays stored until the positive button is pressed.
		assertTrue(db.isExisting("107"));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(db.isExisting("107"));
		// Confirming the warning goes on to MainActivity.
		started(MainActivity.class);
		// The notice is marked read on the server asynchronously, so the test polls until the
		// notices come back as an empty array.
		waitFor("the notice read", () -> ask("checkBanNotif?current_user_id=1").equals("[]"));
	}

	@Test
	public void signUpChecksItsFieldsRegistersAndSignsIn() {
		// ProfileActivity opened without a "from" extra gives sign-up the mode "main".
		click(launch(ProfileActivity.class, new Intent()), R.id.signUpButton);
		SignUpActivity signUp = next(SignUpActivity.class);
		assertEquals("main", signUp.getIntent().getStringExtra("mode"));

		// With nothing typed, the username and password check fires first.
		click(signUp, R.id.newsubmitButton);
		assertEquals("Please fill-in the username and password field...", toast());
		type(signUp, R.id.newusernameText, "Lito");
		type(signUp, R.id.newpasswordText, "secret4");
		// "lito@" fails the address check while the other two fields are valid.
		type(signUp, R.id.newEmailText, "lito@");
		click(signUp, R.id.newsubmitButton);
		assertEquals("Invalid email address", error(signUp, R.id.newEmailText));
		type(signUp, R.id.newEmailText, "juan@example.com");
		// "Lito Lapid Jr" is 13 characters, over the limit of 10.
		type(signUp, R.id.newusernameText, "Lito Lapid Jr");
		click(signUp, R.id.newsubmitButton);
		assertEquals("Maximum is 10", error(signUp, R.id.newusernameText));
		type(signUp, R.id.newusernameText, "Lito");
		// A five-character password, below the six required.
		type(signUp, R.id.newpasswordText, "12345");
		click(signUp, R.id.newsubmitButton);
		assertEquals("You must have atleast 6 characters in your password", error(signUp, R.id.newpasswordText));

		type(signUp, R.id.newpasswordText, "secret4");
		// The server rejects registerUser while this entry is in SERVER.failing, so the client's
		// failure path runs.
		SERVER.failing.add("registerUser");
		click(signUp, R.id.newsubmitButton);
		waitFor("the failure", () -> "Failed connecting to the server...".equals(toast()));
		// The progress dialog is dismissed on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SERVER.failing.clear();
		click(signUp, R.id.newsubmitButton);
		waitFor("the answer", () -> "Already registered...".equals(toast()));

		// A fresh address registers. The client then signs in and opens MainActivity with "id"
		// "0".
		type(signUp, R.id.newEmailText, "lito@example.com");
		click(signUp, R.id.newsubmitButton);
		assertEquals("0", started(MainActivity.class).getStringExtra("id"));
		assertEquals("You are now registered...", toast());
		assertEquals("Lito", db.getCurrentUserName());
		// The account exists on the server: logging in with the new details returns the name.
		assertTrue(ask("login?email=lito@example.com&password=secret4").contains("\"name\":\"Lito\""));
	}

	@Test
	public void signUpFromAJokeGoesBackToTheJoke() {
		// Coming from ViewJokeActivity, sign-up gets the mode "singleJoke".
		click(launch(ProfileActivity.class, new Intent().putExtra("from", "ViewJokeActivity")), R.id.signUpButton);
		SignUpActivity signUp = next(SignUpActivity.class);
		assertEquals("singleJoke", signUp.getIntent().getStringExtra("mode"));
		// Opening sign-up was the only start; nothing else was queued behind it.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		type(signUp, R.id.newusernameText, "Lito");
		type(signUp, R.id.newpasswordText, "secret4");
		type(signUp, R.id.newEmailText, "lito@example.com");
		click(signUp, R.id.newsubmitButton);
		// In "singleJoke" mode, sign-up finishes after signing in instead of opening MainActivity,
		// so the test waits for it to finish.
		waitFor("the sign-in", () -> signUp.isFinishing());
		assertEquals("Lito", db.getCurrentUserName());
	}

	@Test
	public void facebookSignInRegistersStoresAndOpensMain() {
		// signInWithFacebook waits until FBConnectActivity opens MainActivity, so the whole chain
		// has run before the next line.
		signInWithFacebook("5001", "Rosa Reyes", "rosa@example.com");

		assertEquals("Rosa Reyes", db.getCurrentUserName());
		// A Facebook user is stored with the bio "facebook user", which
		// ProfFaveJokesFragmentActivity uses to choose its pages.
		assertEquals("facebook user", db.getCurrentUserBio());
		// The server is given the display name with XYFB appended, as the POST body shows.
		assertTrue(asked("POST registerFbUser").get(0).contains("username=Rosa ReyesXYFB"));
		// Sign-in leaves the Facebook session open.
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void facebookSignInWithoutAnAccountFails() {
		// startFresh set no Facebook account, so the session cannot open.
		click(launch(ProfileActivity.class, new Intent().putExtra("from", "ViewJokeActivity")), R.id.facebookLoginButton);
		Intent connect = started(FBConnectActivity.class);
		assertEquals("singleJoke", connect.getStringExtra("mode"));
		FBConnectActivity facebook = launch(FBConnectActivity.class, connect);
		// The session closes while setup runs, so the activity is already finishing when launch
		// returns.
		assertTrue(facebook.isFinishing());
		assertEquals("Facebook sign-in failed...", toast());
		// Nothing is stored after the failure.
		assertEquals("", db.getCurrentUserID());
	}

	@Test
	public void theProfileEntryOpensTheTabsForAUserAndTheSignInForAnybodyElse() {
		MainActivity main = firstStart();
		// Nobody is signed in yet, so the profile entry opens the sign-in.
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		started(ProfileActivity.class);

		signIn("juan@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		// Once signed in, the same entry opens the tabs instead.
		ProfFaveJokesFragmentActivity tabs = next(ProfFaveJokesFragmentActivity.class);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		assertTrue(pager.getAdapter() instanceof ProfViewPagerAdapter);
		// Without an "id" extra the pager stays on its first page, the profile.
		assertEquals(0, pager.getCurrentItem());
		assertTrue(page(tabs, 0) instanceof ProfileFragment);

		// An "id" of "2" is parsed and selects page 2 on creation.
		ProfFaveJokesFragmentActivity myJokes = launch(ProfFaveJokesFragmentActivity.class, new Intent().putExtra("id", "2"));
		assertEquals(2, ((ViewPager) myJokes.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void theProfilePageChangesThePasswordAndLogsOut() {
		signIn("juan@example.com", "secret1");
		ProfFaveJokesFragmentActivity tabs = launch(ProfFaveJokesFragmentActivity.class, new Intent());
		// The first tab shows the stored username.
		assertEquals("Juan", text(tabs, R.id.usernameText));

		// The two passwords differ in one character, which is enough for the match check to refuse
		// them before the server is asked.
		type(tabs, R.id.passwordText, "better1");
		type(tabs, R.id.confirmPasswordText, "better2");
		click(tabs, R.id.submitButton);
		assertEquals("Password don't match...", toast());
		type(tabs, R.id.confirmPasswordText, "better1");
		// While editUserProfile is failing, the save reports a connection error.
		SERVER.failing.add("editUserProfile");
		click(tabs, R.id.submitButton);
		waitFor("the failure", () -> "Error connecting to the server...".equals(toast()));
		SERVER.failing.clear();
		click(tabs, R.id.submitButton);
		waitFor("the save", () -> "Your changes have been saved...".equals(toast()));
		assertTrue(asked("editUserProfile").isEmpty()); // the password travels in the body, not in the address
		// The server now accepts the new password.
		assertTrue(ask("login?email=juan@example.com&password=better1").startsWith("[{\"id\":\"1\""));

		// Log-out clears the stored user and reopens MainActivity with "id" "0".
		click(tabs, R.id.logoutButton);
		assertEquals("", db.getCurrentUserID());
		assertEquals("0", started(MainActivity.class).getStringExtra("id"));
	}

	@Test
	public void aFacebookUserHasTheFacebookProfileWhoseLogOutClosesTheSession() {
		signInWithFacebook("5001", "Rosa Reyes", "rosa@example.com");
		ProfFaveJokesFragmentActivity tabs = launch(ProfFaveJokesFragmentActivity.class, new Intent());
		// The stored bio "facebook user" makes the pager use FBProfViewPagerAdapter, whose first
		// page is FBProfileFragment.
		assertTrue(((ViewPager) tabs.findViewById(R.id.pager)).getAdapter() instanceof FBProfViewPagerAdapter);
		assertTrue(page(tabs, 0) instanceof FBProfileFragment);
		assertEquals("Rosa Reyes", text(tabs, R.id.fbUserName));

		// The Facebook log-out closes the session as well as clearing the stored user.
		click(tabs, R.id.logoutButton);
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals("", db.getCurrentUserID());
		started(MainActivity.class);
	}
}
