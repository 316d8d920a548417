/*
 * Main screen that hosts the top jokes layout. On creation it opens a DatabaseHelper, keeps it for
 * the activity's life and schedules the daily notification alarm. The action-bar menu opens search
 * (a dialog whose typed text is passed on), joke submission and my jokes. It also opens the
 * profile entry, which checks the stored user id to choose between sign-in and the profile tabs.
 * The helper is closed in onDestroy.
 */
package com.zenlato.d_originaljokes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;
import com.zenlato.d_originaljokes.service.NotifyReceiver;

/**
 * Main screen, the top jokes (TopJokesFragment). Its action bar leads to the screens nothing else
 * opens: search, submit a joke, the profile and my jokes. It also sets the daily alarm that posts
 * the joke of the day.
 */
public class MainActivity extends SherlockFragmentActivity implements DBConstants {

	/**
	 * Read by the profile menu entry to learn whether anyone is signed in.
	 */
	private DatabaseHelper dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setTitle("");

		dbHelper = new DatabaseHelper(this);
		setDailyJoke();
	}

	/**
	 * NotifyReceiver runs once a day from a day after the first start; an alarm already set is kept.
	 */
	private void setDailyJoke() {
		Intent intent = new Intent(this, NotifyReceiver.class);
		// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so the
		// alarm is set only when none is registered. The check matches only because it uses the
		// same request code 0 and intent as the alarm itself.
		if (PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device. The first trigger is one INTERVAL_DAY (86,400,000 ms)
			// from now, and then it repeats every day.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
					AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, intent, 0));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			showSearchDialog();
			break;
		case R.id.menu_submit_joke:
			startActivity(new Intent(this, SubmitJokeActivity.class));
			break;
		case R.id.menu_profile:
			// A signed-in user sees the profile tabs, anybody else the sign-in.
			if (dbHelper.getCurrentUserID().equals("")) {
				startActivity(new Intent(this, ProfileActivity.class));
			} else {
				startActivity(new Intent(this, ProfFaveJokesFragmentActivity.class));
			}
			break;
		case R.id.menu_my_jokes:
			startActivity(new Intent(this, MyJokesActivity.class));
			break;
		}
		// Every item, matched or not, is reported as handled.
		return true;
	}

	private void showSearchDialog() {
		// Final so that the button listener can read it when pressed; an empty field is passed on
		// as the empty string.
		final EditText word = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Search");
		builder.setView(word);
		builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				intent.putExtra("query", word.getText().toString());
				startActivity(intent);
			}
		});
		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate.
		if (dbHelper != null)
			dbHelper.closeDB();
	}
}
