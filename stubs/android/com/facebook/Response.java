package com.facebook;

/** Stand-in for a Facebook SDK 3 response (see Request): it only tells whether the request failed. */
public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
