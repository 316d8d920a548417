package com.facebook;

/** Stand-in for the Facebook SDK 3 login behaviours (see Session); the stand-in has no login UI. */
public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
