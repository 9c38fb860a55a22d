/*
 * Stand-in for the Crashlytics crash-reporting kit, whose service can't be reached here: it only
 * names the kit that Fabric starts.
 */
package com.crashlytics.android;

public class Crashlytics {
}
