/*
 * Holds two constant integer request codes: LOGIN_IN is 1 and POST_TO_ACTIVITY_FEED is 2.
 */
package com.ixdevio.util;

public final class RequestCodes {
	public static final int LOGIN_IN = 1;
	public static final int POST_TO_ACTIVITY_FEED = 2;
}
