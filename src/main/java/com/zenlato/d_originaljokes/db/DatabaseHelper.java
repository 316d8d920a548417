/*
 * Keeps a local SQLite copy of users, jokes and categories. It fills that copy from JSON arrays
 * handed in as strings and answers lookups from it. Every public method works on the one shared
 * handle mDB, and first reopens it if closeDB or getGeneratedJokeID has closed it, so callers need
 * no open step of their own. Insert methods walk each array element and strip the XYFB marker from
 * author or user names. They then insert a new row, or, for a joke already stored under that id,
 * update only the flags or tags the call is about. Read methods walk a cursor and fall back to an
 * empty string, zero or an empty list when nothing matches or the query throws.
 */
package com.zenlato.d_originaljokes.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows in all three tables are found by their unique text column id, never by the autoincrement
 * _id. That unique constraint is what makes a repeated insert of the same id fail, and the insert
 * methods then ignore the failure.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements DBConstants {
	
	/**
	 * The single handle shared by every method. It is opened in the constructor, closed by closeDB
	 * and getGeneratedJokeID, and reopened on demand at the start of each method.
	 */
	SQLiteDatabase mDB;
	
	public DatabaseHelper(Context context) {
		// Version 2 is fixed here. Raising the version makes SQLiteOpenHelper
		// call onUpgrade on existing installs.
		super(context, DB_NAME, null, 2);
		// Opening here makes SQLiteOpenHelper run onCreate on a fresh install, or onUpgrade when
		// the stored version is lower, before any other method can run.
		mDB = getWritableDatabase();	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Each table uses "if not exists", so onUpgrade can call onCreate again without
			// failing on a table that survived the upgrade.
			db.execSQL("create table if not exists user ( _id integer primary key autoincrement, "
											+ "id text unique, name text,  passwd text, "
											+ "date_created text, bio text);");
			
			// is_favorite, is_myjoke and user_id have no declared type. The code stores the
			// strings "0" and "1" in the two flags, and a user id or "0" in user_id.
			db.execSQL("create table if not exists jokes ( _id integer primary key autoincrement, "
					+ "id text unique, title text,  joke text, "
					+ "date_created text, author text, rating text, "
					+ "tags text, is_read text, crating text, "
					+ "is_favorite, is_myjoke, user_id );");
			
			// realsize starts at 0 on insert and is later overwritten by updateCategories with a
			// count read from JSON.
			db.execSQL("create table if not exists category ( _id integer primary key autoincrement, "
					+ "id text unique, name text, realsize int );");
			
		} catch(SQLException e) { e.printStackTrace(); }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("upgrade", "@ onUpgrade() : Upgrading database....");
		try{
			// Only user and jokes are dropped. category keeps its rows across the upgrade because
			// onCreate skips a table that already exists.
			db.execSQL("DROP TABLE IF EXISTS user");
			db.execSQL("DROP TABLE IF EXISTS jokes");
		    this.onCreate(db);
		}catch(SQLException e) { e.printStackTrace(); }
	}
	
	public void openDB(){
		// Any failure is swallowed, and mDB keeps whatever handle it held before.
		try{ mDB = getWritableDatabase(); } catch (Throwable t){}	 
	}
	
	public void closeDB(){
		try{ mDB.close(); } catch (Throwable t){}	 
	}

	public void insertUserJSON(String mResult) {
		// This isOpen check starts every public method, so each one still works after closeDB or
		// getGeneratedJokeID closed the handle.
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			// A missing key makes getString throw JSONException, and the outer catch then ends the
			// loop. Elements before the bad one stay inserted and the rest are skipped.
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String name = json_data.getString("name");
				String passwd = json_data.getString("passwd");
				String date_created = json_data.getString("date_created");
				String bio = json_data.getString("bio");
				
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("name", name);
				values.put("passwd", passwd);
				values.put("date_created", date_created);
				values.put("bio", bio);
				
				try{
					// A duplicate id violates the unique constraint and the exception is ignored,
					// so an already stored user row keeps its old values.
					mDB.insertOrThrow("user", null, values);						
				}catch(SQLiteConstraintException e){
				}catch (Exception e){
					e.printStackTrace();
				}	
			}
		} catch (JSONException | NullPointerException e ) {}
	}
	
	public void insertFBUserJSON(String mResult){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);

				String id = json_data.getString("id");
				String name = json_data.getString("name");
				String passwd = json_data.getString("passwd");
				String date_created = json_data.getString("date_created");
				String bio = "facebook user";

				ContentValues values = new ContentValues();
				// Every occurrence of the marker is removed, not just a leading one; for example
				// "XYFBabc" becomes "abc".
				if(name.contains("XYFB")){
					name = name.replace("XYFB", "");
				}
				values.put("id", id);
				values.put("name", name);
				values.put("passwd", passwd);
				values.put("date_created", date_created);
				values.put("bio", bio);
				
				try{
					mDB.insertOrThrow("user", null, values);						
				}catch(SQLiteConstraintException e){
				}catch (Exception e){
					e.printStackTrace();
				}	
			}
		} catch (JSONException | NullPointerException e ) {}
	}
	
	public void insertJokesJSONSearch(String mResult){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String title = json_data.getString("title");
				String joke = json_data.getString("joke");
				String date_created = json_data.getString("date_created");
				String author = json_data.getString("author");
				if(author.contains("XYFB")){
					author = author.replace("XYFB", "");
				}
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				
				// Search results are stored with no tags and is_read "0". Because a duplicate
				// insert is ignored, a joke that is already stored keeps its tags and flags.
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("title", title);
				values.put("joke", joke);
				values.put("date_created", date_created);
				values.put("author", author);
				values.put("rating", rating);
				values.put("is_read", "0");
				values.put("crating", crating);
				
				try{
					mDB.insertOrThrow("jokes", null, values);						
				}catch(SQLiteConstraintException e){
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {}		
	}
	
	public void insertJokes(String mResult){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				
				String id = json_data.getString("id");
				String title = json_data.getString("title");
				String joke = json_data.getString("joke");
				String date_created = json_data.getString("date_created");
				String author = json_data.getString("author");
				if(author.contains("XYFB")){
					author = author.replace("XYFB", "");
				}
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				// This method reads the joke's tag from the "category" key, while
				// insertSubmittedJokes reads it from "tags".
				String tags = json_data.getString("category");
				
				ContentValues values = new ContentValues();
				
				// An existing joke gets the new category appended to its tags; one stored without
				// tags gets the new category as its tags
				if(isExisting(id)){
					String currentTag = checkCategory(id); 
					// Example: stored "2,5" with incoming "5" passes contains, so tags are
					// rewritten unchanged; incoming "7" goes to the else branch and gives "2,5,7";
					// stored null gives just "7".
					if(currentTag == null || currentTag.contains(tags)){								
						values.put("tags", currentTag == null ? tags : currentTag);
						mDB.update("jokes", values, "id=?", new String[] { id });
					}
					else {
						values.put("tags", currentTag+","+tags);
						mDB.update("jokes", values, "id=?", new String[] { id });
					}
				}				
				
				// After the update above the row still exists, so this second check skips the
				// insert. Only ids not yet stored reach it, and they get the full row with tags.
				if(!isExisting(id)){						
					values.put("id", id);
					values.put("title", title);
					values.put("joke", joke);
					values.put("date_created", date_created);
					values.put("author", author);
					values.put("rating", rating);
					values.put("is_read", "0");
					values.put("crating", crating);
					values.put("tags", tags);
					
					try{
						mDB.insertOrThrow("jokes", null, values);						
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}
				}								
			}
		} catch (JSONException e) {}		
	}
	
	/**
	 * Counts the elements of the JSON array only, without touching any table. It returns 0 when
	 * the text does not parse as an array.
	 */
	public int queryJokesSize(String results){
		int ms;
		if(!mDB.isOpen()){ openDB(); }
		ms = 0;
		try {
			JSONArray jArray = new JSONArray(results);
			ms = jArray.length();         
		} catch (JSONException e) {}
		return ms;			
	}
	
	/**
	 * A joke already stored only gets is_myjoke "1" and the given userID, and its text, rating and
	 * tags stay as they were. A new joke is inserted whole, with tags taken from the "category"
	 * key.
	 */
	public void insertJokesMyJokes(String userID, String mResult){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String title = json_data.getString("title");
				String joke = json_data.getString("joke");
				String date_created = json_data.getString("date_created");
				String author = json_data.getString("author");
				if(author.contains("XYFB")){
					author = author.replace("XYFB", "");
				}
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				String tags = json_data.getString("category");
				
				ContentValues values = new ContentValues();

				if(isExisting(id)){					
					values.put("is_myjoke", "1");									
					values.put("user_id", userID); 
					try{
						mDB.update("jokes", values, "id=?", new String[] { id });
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				else {						
					values.put("id", id);
					values.put("title", title);
					values.put("joke", joke);
					values.put("date_created", date_created);
					values.put("author", author);
					values.put("rating", rating);
					values.put("is_read", "0");
					values.put("crating", crating);
					values.put("is_myjoke", "1");
					values.put("user_id", userID); 
					values.put("tags", tags);
					
					try{
						mDB.insertOrThrow("jokes", null, values);						
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}
				}				
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Works the same as insertJokesMyJokes, except that each element's tags come from the "tags"
	 * key rather than "category".
	 */
	public void insertSubmittedJokes(String userID, String mResult){
		
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String title = json_data.getString("title");
				String joke = json_data.getString("joke");
				String date_created = json_data.getString("date_created");
				String author = json_data.getString("author");
				if(author.contains("XYFB")){
					author = author.replace("XYFB", "");
				}
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				String tags = json_data.getString("tags");
				
				ContentValues values = new ContentValues();
				
				//If it already exists, only mark it as my joke.
				if(isExisting(id)){					
					values.put("is_myjoke", "1");									
					values.put("user_id", userID); 
					try{
						mDB.update("jokes", values, "id=?", new String[] { id });
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				else {						
					values.put("id", id);
					values.put("title", title);
					values.put("joke", joke);
					values.put("date_created", date_created);
					values.put("author", author);
					values.put("rating", rating);
					values.put("is_read", "0");
					values.put("crating", crating);
					values.put("is_myjoke", "1");
					values.put("user_id", userID); 
					values.put("tags", tags);
					
					try{
						mDB.insertOrThrow("jokes", null, values);						
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}					
				}							
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * userID comes second here, the reverse of insertJokesMyJokes. Both branches also mark the
	 * joke read.
	 */
	public void insertJokesJSONFavorites(String mResult, String userID){
		if(!mDB.isOpen()){ openDB(); }
		try{
			JSONArray jArray = new JSONArray(mResult);
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String title = json_data.getString("title");
				String joke = json_data.getString("joke");
				String date_created = json_data.getString("date_created");
				String author = json_data.getString("author");
				if(author.contains("XYFB")){
					author = author.replace("XYFB", "");
				}
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				String tags = json_data.getString("category");
				ContentValues values = new ContentValues();
				if(isExisting(id)){
					values.put("is_favorite", "1");
					values.put("user_id", userID);
					values.put("is_read", "1");
					// This update has no inner try, so a database error here reaches the caller
					// instead of being swallowed like the insert below.
					mDB.update("jokes", values, "id=?", new String[] { id });
				}else{
					values.put("id", id);
					values.put("title", title);
					values.put("joke", joke);
					values.put("date_created", date_created);
					values.put("author", author);
					values.put("rating", rating);
					values.put("is_read", "1");
					values.put("crating", crating);
					values.put("is_favorite", "1");
					values.put("user_id", userID); 
					values.put("tags", tags);
					
					try{
						mDB.insertOrThrow("jokes", null, values);						
					}catch(SQLiteConstraintException e){
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {}		
	}
	
	public void insertCategoriesJSON(String mResult){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResult);	
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String id = json_data.getString("id");
				String name = json_data.getString("name");
				
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("name", name);	
				// Because a duplicate insert is ignored, reloading categories leaves a count
				// already set by updateCategories in place.
				values.put("realsize", 0);
				
				try{
					mDB.insertOrThrow("category", null, values);						
				}catch(SQLiteConstraintException e){
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {}
	}
	
	public void updateCategories(String mResults, String currentCatID){
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(mResults);
			
			// Only the first element is read. For example, [{"count":"12"}] sets realsize to 12 on
			// the category whose id is currentCatID.
			JSONObject json_data = jArray.getJSONObject(0);
			// An empty array throws JSONException at getJSONObject(0), which is swallowed. A
			// non-numeric count throws NumberFormatException, which no catch here handles, so it
			// reaches the caller.
			int realSize = Integer.parseInt(json_data.getString("count"));	
			
			ContentValues values = new ContentValues();
			values.put("realsize", realSize);	
			
			try{
				mDB.update("category", values, "id=?", new String[] { currentCatID });
			}catch(SQLiteConstraintException e){
			}catch (Exception e){
				e.printStackTrace();
			}			
			
		} catch (JSONException e) {}
	}
	
	public void deleteAJoke(String jokeID){
		if(!mDB.isOpen()){ openDB(); }
		try{
		    // Removes the whole row whatever its favorite or my-joke flags are.
		    mDB.delete("jokes", "id=?", new String[] { jokeID });
		}catch(SQLiteConstraintException e){
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteAFavorite(String jokeID){
		if(!mDB.isOpen()){ openDB(); }
		// Unmarks rather than deletes: the row stays cached with is_favorite "0" and user_id reset
		// to "0". This has the same effect as updateFaveWhenLoggingOut.
		ContentValues values = new ContentValues();
		values.put("is_favorite", "0");
		values.put("user_id", "0");
		try{
			mDB.update("jokes", values, "id=?", new String[] { jokeID });
		}catch(SQLiteConstraintException e){
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public String getCurrentUserID(){
		if(!mDB.isOpen()){ openDB(); }
		
		String currentID = "";

		try{
			Cursor cur = mDB.rawQuery("SELECT * FROM user" ,  null);

            // The loop keeps overwriting, so with several user rows the last one SQLite returns
            // wins. With no rows, "" is returned.
            while (cur.moveToNext()) {    
            	currentID = cur.getString(cur.getColumnIndex("id"));
            }
            cur.close();
        }catch (Throwable t){}
		
		return currentID;        	
	}
	
	public int getCurrentCatCount(String currentCatID){
		
		if(!mDB.isOpen()){ openDB(); }
		
		int currentCatSize = 0;

		try{
			// Returns 0 when no category has this id, or when the query throws.
			Cursor cur = mDB.rawQuery("SELECT realsize FROM category WHERE id = ?", new String[] { currentCatID });

            while (cur.moveToNext()) {    
            	currentCatSize = cur.getInt(cur.getColumnIndex("realsize"));
            }
            cur.close();
        }catch (Throwable t){}
		
		return currentCatSize;        	
	}
	
	public String getCurrentUserName(){
		if(!mDB.isOpen()){ openDB(); }
		
		String currentUser = "";

		try{
			Cursor cur = mDB.rawQuery("SELECT * FROM user" ,  null);

            // Same scan as getCurrentUserID: the last row's name, or "" when the table is empty.
            while (cur.moveToNext()) {    
            	currentUser = cur.getString(cur.getColumnIndex("name"));
            }
            cur.close();
        }catch (Throwable t){}
		
		return currentUser;        	
	}
	
	public String getCurrentUserBio(){
		if(!mDB.isOpen()){ openDB(); }
		
		String currentUserBio = "";

		try{
			Cursor cur = mDB.rawQuery("SELECT bio FROM user" ,  null);

            // The last row's bio is kept, or "" when there is no user. A row stored by
            // insertFBUserJSON has bio "facebook user".
            while (cur.moveToNext()) {    
            	currentUserBio = cur.getString(cur.getColumnIndex("bio"));
            }
            cur.close();
        }catch (Throwable t){}
		
		return currentUserBio;
	}
	
	public String getCurrentJokeTag(String dbTable, String jokeID){
		
		if(!mDB.isOpen()){ openDB(); }
		
		String jokeTag = "";
		try{
	        // dbTable is joined into the SQL text, so it must be a table name that has a tags
	        // column. The result is "" when no row matches, and null when the row's tags are null.
	        Cursor cur = mDB.rawQuery("SELECT tags FROM " + dbTable + " WHERE id=?", new String[] { jokeID });
	        while (cur.moveToNext()) {    
	        	jokeTag = cur.getString(cur.getColumnIndex("tags"));
	        }
	        cur.close();
		}catch (Throwable t){}
		
		return jokeTag;
		
	}
	
	public ArrayList<String> getAllJokeIds(String dbTable) {
		
		if(!mDB.isOpen()){ openDB(); }
		
	    ArrayList<String> labels = new ArrayList<String>();
	    try{
	        // dbTable is joined into the SQL text rather than bound, so it must be a table name
	        // with an id column.
	        Cursor cur = mDB.rawQuery("SELECT id FROM " + dbTable , null);
	        while (cur.moveToNext()) {    
	        	labels.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return labels; 

	}
	
	public ArrayList<String> getAllFavoriteOrMyJokeIds(String favoriteOrMyJoke) {
		if(!mDB.isOpen()){ openDB(); }
		
	    ArrayList<String> labels = new ArrayList<String>();
	    try{
	        // The argument is a column name, not a value: "is_favorite" yields SELECT id FROM
	        // jokes WHERE is_favorite ='1'.
	        Cursor cur = mDB.rawQuery("SELECT id FROM jokes WHERE "+favoriteOrMyJoke+" ='1'" , null);
	        while (cur.moveToNext()) {    
	        	labels.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return labels; 
	}
	
	public ArrayList<String> getAllLabels() {
		
		if(!mDB.isOpen()){ openDB(); }
		
	    ArrayList<String> labels = new ArrayList<String>();
	    try{
	        // Sorted by name, the same order getAllLabelIds uses for its id list.
	        Cursor cur = mDB.rawQuery("SELECT name FROM category ORDER BY name ASC", null);
	        while (cur.moveToNext()) {    
	        	labels.add(cur.getString(cur.getColumnIndex("name")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return labels; 
	}
	
	public ArrayList<String> getAllLabelIds() {
		
		if(!mDB.isOpen()){ openDB(); }
		
	    ArrayList<String> labels = new ArrayList<String>();
	    try{
	        // Ordered by name rather than id, matching the order getAllLabels returns names in.
	        Cursor cur = mDB.rawQuery("SELECT id FROM category ORDER BY name ASC", null);
	        while (cur.moveToNext()) {    
	        	labels.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return labels; 
	}
	
	public ArrayList<String> getOtherJokeIDS(String table, String start, String end) {
		
		if(!mDB.isOpen()){ openDB(); }
	    ArrayList<String> ids = new ArrayList<String>();
	    try{
	    	// SQLite reads "LIMIT a,b" as offset a, count b, so end is a row count. For example,
	    	// start "20" and end "10" return up to 10 ids after skipping 20. With no ORDER BY,
	    	// SQLite does not fix which rows those are.
	    	String sql = "SELECT id FROM " + table + " LIMIT "+start+","+end;
	        Cursor cur = mDB.rawQuery(sql, null);
	        while (cur.moveToNext()) {    
	        	ids.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return ids; 
	}
	
	public ArrayList<String> getSearchJokeIds(String key) {
		
		if(!mDB.isOpen()){ openDB(); }
	    ArrayList<String> ids = new ArrayList<String>();
	    try{
	    	String sql = "SELECT id FROM jokes WHERE (title LIKE ? OR joke LIKE ?) ";
	        // The key sits between % wildcards and matches anywhere in the title or the body. For
	        // example, "cat" also matches "concatenate". SQLite LIKE ignores case for ASCII
	        // letters, and any % or _ inside the key acts as a wildcard too.
	        Cursor cur = mDB.rawQuery(sql , new String[] { "%" + key + "%", "%" + key + "%" });
	        while (cur.moveToNext()) {   	        
	        	ids.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	    }catch (Throwable t){}
	    return ids; 
	}
	
	public String getGeneratedJokeID() {
		
		if(!mDB.isOpen()){ openDB(); }
	    ArrayList<String> labels = new ArrayList<String>();
	    try{
	        Cursor cur = mDB.rawQuery("SELECT id FROM jokes", null);
	        while (cur.moveToNext()) {    
	        	labels.add(cur.getString(cur.getColumnIndex("id")));
	        }
	        cur.close();
	        
	        // Shuffling the full id list and taking the first entry picks one joke at random.
	        Collections.shuffle(labels);
	        // Closes the shared handle. The next method called reopens it through its isOpen
	        // check.
	        if(mDB.isOpen()){ closeDB(); }
	        
	    }catch (Throwable t){}
	    // This sits outside the try, so with an empty jokes table get(0) throws
	    // IndexOutOfBoundsException to the caller.
	    return labels.get(0); 
	}
		
	public int getJokeCount(String table) {
		
		if(!mDB.isOpen()){ openDB(); }
		 
	    // queryNumEntries returns a long row count of the named table, which is then narrowed to
	    // int.
	    long size = DatabaseUtils.queryNumEntries(mDB, table);
	    return (int) size; 
	}
	
	public void updateRating(String result, String DBTable, String jokeID){		
		
		if(!mDB.isOpen()){ openDB(); }
		try {
			JSONArray jArray = new JSONArray(result);
			// Every element updates the same jokeID row, so when the array holds several elements
			// the last one's values remain.
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				String rating = json_data.getString("rating");
				String crating = json_data.getString("crating");
				
				ContentValues values = new ContentValues();
				values.put("rating", rating);
				values.put("crating", crating);
				
				try{
					// parseInt turns "42" into the clause id=42, and SQLite applies the id
					// column's text affinity, so it compares as '42'. A non-numeric jokeID throws
					// inside this try and is only printed.
					mDB.update("jokes", values, "id=" + Integer.parseInt(jokeID), null);
				}catch(SQLiteConstraintException e){
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {}
	}
	
	public void updateFavorite(String jokeID, String userID){
		if(!mDB.isOpen()){ openDB(); }
		ContentValues values = new ContentValues();
		values.put("is_favorite", "1");
		values.put("is_read", "1");
		values.put("user_id", userID); 
		
		try{
			mDB.update("jokes", values, "id=?", new String[] { jokeID });
		}catch(SQLiteConstraintException e){
		}catch (Exception e){
			e.printStackTrace();
		}	
	}
	
	public String getCurrentJokeRating(String jokeID, String dbTable){
		if(!mDB.isOpen()){ openDB(); }
		
		String RATING = "";
		try{
	        // Reads the rating of the matching jokes row, or returns "" when there is none.
	        Cursor cur = mDB.rawQuery("SELECT rating FROM jokes WHERE id=?", new String[] { jokeID });
	        while (cur.moveToNext()) {    
	        	RATING = cur.getString(cur.getColumnIndex("rating"));
	        }
	        cur.close();
		}catch(Throwable t){}
		
		return RATING;
	}
	
	public String getCurrentJokeCRating(String jokeID){
		
		if(!mDB.isOpen()){ openDB(); }
		
		String CRATING = "";
		try{
	        // Returns the crating column for the joke, or "" when the id has no row or the query
	        // throws.
	        Cursor cur = mDB.rawQuery("SELECT crating FROM jokes WHERE id=?", new String[] { jokeID });
	        
	        while (cur.moveToNext()) {    
	        	CRATING = cur.getString(cur.getColumnIndex("crating"));
	        }
	        cur.close();
		}catch(Throwable t){}
		
		return CRATING;
	}
	
	public int getSizeofJokesByCategory(String currentCatName){
		if(!mDB.isOpen()){ openDB(); }
		int rowCount = 0;
		try{
	        // This is a substring match on the comma-joined tags. For example, "Pun" also matches
	        // a row tagged "Puns".
	        Cursor cur = mDB.rawQuery("SELECT id FROM jokes WHERE tags LIKE ?", new String[] { "%" + currentCatName + "%" }); 
	        while (cur.moveToNext()) {    
	            // getCount is the size of the whole result, so each pass stores the same total.
	            // With no rows the loop never runs and 0 stays.
	            rowCount = cur.getCount();
	        }
	        cur.close();
		}catch(Throwable t){}
		return rowCount;
	}
	
	public int getSizeofJokesByMyJokes(){
		if(!mDB.isOpen()){ openDB(); }
		int rowCount = 0;
		try{
	        Cursor cur = mDB.rawQuery("SELECT id FROM jokes WHERE is_myjoke='1'", null); 
	        while (cur.moveToNext()) {    
	            // As in getSizeofJokesByCategory, this gives the number of rows flagged is_myjoke
	            // "1", or 0 when there are none.
	            rowCount = cur.getCount();
	        }
	        cur.close();
		}catch(Throwable t){}
		return rowCount;
	}
	
	public void updateIsRead(String jokeID){
		if(!mDB.isOpen()){ openDB(); }
		try{
            ContentValues values = new ContentValues();
            values.put("is_read", "1");
            // Builds the clause the same way as updateRating. A non-numeric id is caught by the
            // inner catch and printed, so the row stays unread.
            try{ mDB.update("jokes", values, "id=" + Integer.parseInt(jokeID), null); }
            catch(SQLiteConstraintException e){}
            catch (Exception e){ e.printStackTrace(); }

		} catch (Throwable e) {}
	}
	
	public void updateFaveWhenLoggingOut(String jokeID){
		if(!mDB.isOpen()){ openDB(); }
		ContentValues values = new ContentValues();
		values.put("is_favorite", "0");
		// Clears the favorite flag and the owner but keeps the row cached for anonymous browsing.
		values.put("user_id", "0"); 
		
		try{
			mDB.update("jokes", values, "id=?", new String[] { jokeID });
		}catch(SQLiteConstraintException e){
		}catch (Exception e){
			e.printStackTrace();
		}	
	}

	public void updateMyJokesWhenLoggingOut(String jokeID){
		if(!mDB.isOpen()){ openDB(); }
		ContentValues values = new ContentValues();
		values.put("is_myjoke", "0");
		// Clears the my-joke flag and the owner, and leaves the joke row itself in place.
		values.put("user_id", "0"); 
		
		try{
			mDB.update("jokes", values, "id=?", new String[] { jokeID });
		}catch(SQLiteConstraintException e){
		}catch (Exception e){
			e.printStackTrace();
		}	
	}

	public boolean isLiked(String jokeID){
		
		if(!mDB.isOpen()){ openDB(); }
		
		// Starts as true and becomes false only when the query runs and finds no row. A query that
		// throws therefore reports the joke as liked.
		boolean isExisted = true;
	    try {	    
	    	String sql = "SELECT id FROM jokes WHERE is_favorite='1' AND id=?";
	        Cursor cursor = mDB.rawQuery(sql, new String[] { jokeID });
	        if(!cursor.moveToFirst()) {
	            isExisted = false;
	        }
	        // Always close the cursor
	        cursor.close();
	    } catch (Throwable e) {}
	    return isExisted;
	}
	
	public boolean isExisting(String jokeID){
		
		if(!mDB.isOpen()){ openDB(); }
		
		// Same pattern as isLiked: false only when the lookup runs and returns no row. The insert
		// methods rely on this to choose between update and insert.
		boolean isExisted = true;
	    try {	    
	    	String sql = "SELECT id FROM jokes WHERE id= ?";
	        Cursor cursor = mDB.rawQuery(sql, new String[] { jokeID });
	        if(!cursor.moveToFirst()) {
	            isExisted = false;
	        }
	        // Always close the cursor
	        cursor.close();
	    } catch (Throwable e) {}
	    return isExisted;
	}
	
	/**
	 * This returns the tags column, which is null for a row stored without tags, or "" when the id
	 * has no row.
	 */
	public String checkCategory(String jokeID){

		if(!mDB.isOpen()){ openDB(); }
		
		String category = "";
	    try {	    
	    	// id is unique, so at most one row matches and only the first is read.
	    	String sql = "SELECT * FROM jokes WHERE id= ?";
	        Cursor cursor = mDB.rawQuery(sql, new String[] { jokeID });
	        if(cursor.moveToFirst()) {
	        	category = cursor.getString(cursor.getColumnIndex("tags"));
	        }
	        cursor.close();
	    } catch (Throwable e) {}
	    return category;
	}
	
	public void deleteTables(){
		if(!mDB.isOpen()){ openDB(); }
		try {
			// Only the user table is emptied, the same as deleteUser. A null where clause removes
			// every row.
			mDB.delete("user", null, null);
		}
		catch (Throwable t){}
	}
	
	public void deleteUser(){		
		if(!mDB.isOpen()){ openDB(); }
		try {
			mDB.delete("user", null, null);
		}
		catch (Throwable t){}
	}
	
	/**
	 * Runs the given text as a raw query and hands the open Cursor to the caller, who must close
	 * it. Unlike the other methods, failures here are not caught.
	 */
	public Cursor executeSQL(String stmt) {	
		if(!mDB.isOpen()){ openDB(); }
		Cursor cursor = mDB.rawQuery(stmt, null);
		return cursor;
	}
	
	/**
	 * Does the same as executeSQL: it runs the raw query and returns the open cursor for the
	 * caller to close.
	 */
	public Cursor executeSQLNotifyReceiver(String stmt){	
		if(!mDB.isOpen()){ openDB(); }
		Cursor cursor = mDB.rawQuery(stmt, null);
		return cursor;
	}

}
