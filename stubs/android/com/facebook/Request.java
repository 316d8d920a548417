package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Facebook SDK 3 graph request, part of a sign-in service that is not rebuilt here.
 * It needs an open session (see Session); "me" answers the signed-in account, and a POST to
 * "me/feed" is kept in FEED, where a test can read it.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** The posts made to me/feed, oldest first. */
	public static final List<Bundle> FEED = new ArrayList<Bundle>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		RequestAsyncTask task = new RequestAsyncTask(new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getError() == null ? Session.account : null, response);
			}
		}));
		task.execute();
		return task;
	}

	Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(new FacebookRequestError("The session is not open"));
		}
		if (graphPath.equals("me/feed") && httpMethod == HttpMethod.POST) {
			FEED.add(parameters);
		} else if (!graphPath.equals("me")) {
			return new Response(new FacebookRequestError("Unknown graph path " + graphPath));
		}
		return new Response(null);
	}
}
