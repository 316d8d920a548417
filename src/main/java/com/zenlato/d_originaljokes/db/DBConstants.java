/*
 * Holds the fixed names for the app's SQLite database: its directory, file name and schema
 * version, the table and column names for categories, jokes and users, and a default user id.
 * Classes implement this interface so they can use the names without qualifying them, as
 * CategoriesFragment does.
 */
package com.zenlato.d_originaljokes.db;

import android.annotation.SuppressLint;

import java.io.File;

public interface DBConstants {
	final String TAG = "JNQ";

	@SuppressLint("SdCardPath")
	final String DB_PATH = "/data/data/com.zenlato.d_originaljokes/databases/";
	
	@SuppressLint("SdCardPath")
	final String PREFS_PATH = "/data/data/com.zenlato.d_originaljokes/shared_prefs/";

	final String DB_NAME = "jqap.db";

	/**
	 * Built once from DB_PATH + DB_NAME. CategoriesFragment checks whether this file exists to
	 * decide between reading categories locally and downloading them.
	 */
	final File DB_FILE = new File(DB_PATH + DB_NAME);
 
	static final int DB_VERSION = 1;

	// category table
	final String DB_TABLENAME_CATEGORY = "category";
	final String CATEGORIES_ID = "id";
	final String CATEGORIES_NAME = "name";
	final String CATEGORIES_COUNT = "realsize";

	// jokes table
	final String DB_TABLENAME_JOKES = "jokes";
	final String JOKE_ID = "id";
	final String JOKE_USER_ID = "user_id";
	final String JOKE_TITLE = "title";
	final String JOKE_AUTHOR = "author";
	final String JOKE_CRATING = "crating";
	final String JOKE_TAGS = "tags";
	final String JOKE_CONTENT = "joke";
	final String JOKE_IS_FAVORITE = "is_favorite";
	final String JOKE_IS_READ = "is_read";
	final String JOKE_IS_MYJOKE = "is_myjoke";
	final String JOKE_RATING = "rating";
	final String JOKE_DATE_CREATED = "date_created";
	
	// user table
	final String DB_TABLENAME_USER = "user";
	final String USER_ID = "id";
	final String USER_NAME = "name";
	final String USER_PASSWD = "passwd";
	final String USER_BIO = "bio";
	final String USER_DATE_CREATED = "date_created";
	
	// default user id
	final String CURRENT_USER_ID = "0";
}
