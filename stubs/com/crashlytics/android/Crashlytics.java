/*
 * Plain stand-in for the Crashlytics kit of the Fabric crash-reporting SDK: it does nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
