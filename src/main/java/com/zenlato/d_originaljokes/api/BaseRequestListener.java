package com.zenlato.d_originaljokes.api;

import com.facebook.android.AsyncFacebookRunner;

/**
 * Base of the Facebook request listeners: a subclass reads the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
