package com.zenlato.d_originaljokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** J7 to J11: rating, commenting, favorites, reporting and sharing from ViewJokeActivity. */
public class SocialTest extends AppTest {

	/** The top jokes as a signed-in user opens them, on the best rated one (107). */
	ViewJokeActivity openTopJoke() {
		MainActivity main = firstStart();
		((android.widget.ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		ViewJokeActivity joke = next(ViewJokeActivity.class);
		settle();
		return joke;
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aVoteIsSentAndTheNewPercentagesAreStoredAndShown() {
		ViewJokeActivity joke = openTopJoke();
		signIn("juan@example.com", "secret1");

		click(joke, R.id.social_pwede_button);
		assertFalse(joke.findViewById(R.id.social_corny_button).isEnabled());
		waitFor("the rate dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& dialogText(ShadowDialog.getLatestDialog(), R.id.pwedeDialogText).equals("Pwede: 92%"));
		Dialog rated = ShadowDialog.getLatestDialog();
		assertEquals("Corny: 8%", dialogText(rated, R.id.cornyDialogText));
		assertTrue(asked("rateJoke").get(0).contains("rating=1"));
		assertEquals("92", stored("107", "rating"));
		assertEquals("8", stored("107", "crating"));

		click(rated.findViewById(R.id.nextDialog));
		assertTrue(joke.findViewById(R.id.social_corny_button).isEnabled());
		settle();
	}

	@Test
	public void aCommentIsSentAndTheCommentsShowIt() {
		ViewJokeActivity joke = openTopJoke();
		signIn("juan@example.com", "secret1");

		type(joke, R.id.social_comment_a_joke, "  ");
		click(joke, R.id.social_comment_button);
		assertEquals("Please fill-in the comment field...", toast());
		assertTrue(asked("commentJoke").isEmpty());

		type(joke, R.id.social_comment_a_joke, "So true!");
		click(joke, R.id.social_comment_button);
		LinearLayout comments = (LinearLayout) joke.findViewById(R.id.commentLayout);
		waitFor("the new comment", () -> comments.getChildAt(0).findViewById(R.id.commentText) != null);
		assertEquals("Your comment has been added!", toast());
		assertEquals("So true!", ((TextView) comments.getChildAt(0).findViewById(R.id.commentText)).getText().toString());
		assertEquals("Juan", ((TextView) comments.getChildAt(0).findViewById(R.id.commentAuthor)).getText().toString());
		settle();
	}

	@Test
	public void theHeartAddsAFavoriteAndPressedAgainRemovesIt() {
		ViewJokeActivity joke = openTopJoke();
		signIn("juan@example.com", "secret1");

		click(joke, R.id.social_favorite_a_joke);
		waitFor("the favorite", () -> "Added to Favorites...".equals(toast()));
		assertTrue(db.isLiked("107"));
		assertEquals("107", field(ask("favoriteJokes?current_user_id=1&start=0&limit=30"), "id").get(0));

		click(joke, R.id.social_favorite_a_joke);
		waitFor("the unfavorite", () -> "Unfavorite...".equals(toast()));
		assertFalse(db.isLiked("107"));
		assertEquals("[]", ask("favoriteJokes?current_user_id=1&start=0&limit=30"));
	}

	@Test
	public void aConfirmedReportTakesTheJokeOffTheListingsAndShowsTheNextOne() {
		ViewJokeActivity joke = openTopJoke();
		String next = joke.getIntent().getStringArrayListExtra("ids").get(1);
		signIn("maria@example.com", "secret2");

		click(joke, R.id.social_report_a_joke);
		AlertDialog confirm = alert();
		assertEquals("Confirm report", shadowOf(confirm).getTitle());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor("the next joke", () -> asked("viewJokeLogs").size() == 2);
		assertTrue(asked("viewJokeLogs").get(1).contains("joke_id=" + next));
		assertFalse(field(ask("jokesFeedTab?start=0&limit=50"), "id").contains("107"));
		assertTrue(asked("reportAJoke").get(0).contains("reporter_name=Maria"));
	}

	@Test
	public void anEmailUserSharesThroughTheSystemChooser() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		ViewJokeActivity joke = openTopJoke();
		signIn("juan@example.com", "secret1");

		click(joke, R.id.social_share_a_joke);
		Intent chooser = started(Intent.ACTION_CHOOSER);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", share.getPackage());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(text(joke, R.id.viewJoke) + "\nposted by: Juan"));
	}

	@Test
	public void aFacebookUserPostsTheJokeToTheirFeed() {
		ViewJokeActivity joke = openTopJoke();
		signInWithFacebook("5001", "Rosa Reyes", "rosa@example.com");

		click(joke, R.id.social_share_a_joke);
		waitFor("the post", () -> "Successfully posted!".equals(toast()));
		assertEquals(1, Request.FEED.size());
		assertTrue(Request.FEED.get(0).getString("message").startsWith(text(joke, R.id.viewJoke) + "\nposted by: Juan"));
	}

	@Test
	public void aFacebookUserWhoseSessionClosedPostsOnceSignedInAgain() {
		ViewJokeActivity joke = openTopJoke();
		signInWithFacebook("5001", "Rosa Reyes", "rosa@example.com");
		Session.getActiveSession().closeAndClearTokenInformation();
		click(joke, R.id.social_share_a_joke);
		waitFor("the post", () -> "Successfully posted!".equals(toast()));
		assertEquals(1, Request.FEED.size());

		ViewMyJokeActivity mine = launch(ViewMyJokeActivity.class, new Intent().putExtra("id", "107").putExtra("position", 0)
				.putExtra("name", "myjokes").putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("107"))));
		settle();
		Session.getActiveSession().closeAndClearTokenInformation();
		click(mine, R.id.social_share_a_joke);
		waitFor("the second post", () -> Request.FEED.size() == 2);
	}

	@Test
	public void nobodySignedInIsAskedToSignInFirst() {
		ViewJokeActivity joke = openTopJoke();
		int[] buttons = { R.id.social_pwede_button, R.id.social_corny_button, R.id.social_favorite_a_joke, R.id.social_report_a_joke };
		for (int button : buttons) {
			click(joke, button);
			AlertDialog dialog = alert();
			assertEquals("Authentication", shadowOf(dialog).getTitle());
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertEquals("ViewJokeActivity", started(ProfileActivity.class).getStringExtra("from"));
		}
		type(joke, R.id.social_comment_a_joke, "Hello");
		click(joke, R.id.social_comment_button);
		assertEquals("Authentication", shadowOf(alert()).getTitle());
		assertTrue(asked("rateJoke").isEmpty() && asked("likeAJoke").isEmpty() && asked("commentJoke").isEmpty());
	}
}
