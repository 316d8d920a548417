package com.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 session, a sign-in service that is not rebuilt here. There is no
 * real sign-in: a session opens only for the account that a test hands in with setAccount; with
 * none, opening ends closed.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static GraphUser account;
	/** Set by a sign-in, cleared by closeAndClearTokenInformation: what opens without a login UI. */
	private static boolean tokenCached;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	/** The callbacks of the lifecycle helpers of resumed activities, which hear each session that opens. */
	static final List<StatusCallback> helpers = new ArrayList<StatusCallback>();

	/** For tests: the Facebook account that signs in, or null for none. */
	public static void setAccount(GraphUser user) {
		account = user;
		tokenCached = false;
		activeSession = null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Without the login UI only a session signed in before opens; then null is returned. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI && !tokenCached) {
			return null;
		}
		Session session = new Session();
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	private void open(StatusCallback callback) {
		state = account != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		tokenCached = account != null;
		Exception exception = state.isOpened() ? null : new Exception("No Facebook account");
		if (callback != null) {
			callback.call(this, state, exception);
		}
		for (StatusCallback helper : new ArrayList<StatusCallback>(helpers)) {
			helper.call(this, state, exception);
		}
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		tokenCached = false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
