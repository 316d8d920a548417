package com.facebook.android;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Facebook SDK's request runner, part of a sign-in service that is not
 * rebuilt here: "me" answers the signed-in account of the stand-in session as JSON.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	public void request(String graphPath, Bundle parameters, final RequestListener listener) {
		Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				try {
					JSONObject me = new JSONObject();
					if (user != null) {
						me.put("id", user.getId()).put("name", user.getName()).put("picture",
								new JSONObject().put("data", new JSONObject().put("url", "graph/" + user.getId() + "/picture")));
					}
					listener.onComplete(me.toString(), null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
