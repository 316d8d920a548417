package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK 3 request task (see Request): it runs the requests and hands each
 * answer to its callback on the main thread.
 */
public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public void execute() {
		for (final Request request : requests) {
			final Response response = request.execute();
			if (request.callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						request.callback.onCompleted(response);
					}
				});
			}
		}
	}
}
