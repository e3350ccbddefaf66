/*
 * Holds a single compile-time flag, LOG, set to false.
 */
package com.ixdevio.ixdevio.lib;

public class MyDebug {

    public static final boolean LOG = false;
}
