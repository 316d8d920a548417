/*
 * Holds process-wide static Facebook state: one shared AsyncFacebookRunner, and the user id, which
 * stays null until assigned.
 */
package com.zenlato.d_originaljokes.api;

import com.facebook.android.AsyncFacebookRunner;

/**
 * Facebook state shared by the screens: the request runner and the signed-in Facebook user's id.
 */
public class Utility {
	public static AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner();
	public static String userUID;
}
