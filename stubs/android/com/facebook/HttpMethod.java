package com.facebook;

/** Stand-in for the Facebook SDK 3 request methods (see Request). */
public enum HttpMethod {
	GET, POST
}
