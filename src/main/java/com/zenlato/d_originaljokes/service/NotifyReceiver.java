package com.zenlato.d_originaljokes.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.ViewJokeActivity;
import com.zenlato.d_originaljokes.db.DBConstants;
import com.zenlato.d_originaljokes.db.DatabaseHelper;

/**
 * Posts a notification showing the start of the joke whose id the database helper supplies.
 */
public class NotifyReceiver extends BroadcastReceiver implements DBConstants {
	
	private DatabaseHelper 			dbHelper;
	private SQLiteDatabase 			localSQLiteDatabase;
	private String text, msg;
	
	private static final int NOTIFICATION_ID = 123;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		dbHelper = new DatabaseHelper(context);
		// Any Throwable from the lookup or the notification is swallowed, so onReceive never
		// throws.
		try{
			
			String newId = dbHelper.getGeneratedJokeID();
			generateRandom(context, newId);
			
		}catch(Throwable e){}
	}
	
	private void generateRandom(Context context, String newId){
		
		localSQLiteDatabase = dbHelper.getReadableDatabase();
		
		Cursor cursor = localSQLiteDatabase.rawQuery("SELECT * FROM jokes WHERE id=?", new String[]{newId});
		while(cursor.moveToNext())text = cursor.getString(cursor.getColumnIndex("joke"));
		cursor.close(); localSQLiteDatabase.close();
		
		// Keeps at most 30 characters, e.g. a 45-character joke shows its first 30 plus "...", 33
		// in all.
		if(text.length() > 30)msg = text.substring(0, 30)+"...";
		else msg = text;
		
		NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle("Read your joke for the day...")
			        .setAutoCancel(true)
			        .setContentText(msg);
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, ViewJokeActivity.class);
		resultIntent.putExtra("id", newId);
		resultIntent.putExtra("activityId", "0");
		
		// The stack builder object will contain an artificial back stack for the started Activity.
		// This ensures that navigating backward from the Activity leads out of your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ViewJokeActivity.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest id.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID makes a later notification replace this one.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
