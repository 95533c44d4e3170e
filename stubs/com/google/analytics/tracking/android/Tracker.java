package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics' Tracker (the library is not served). The app only declares a
 * field of this type.
 */
public class Tracker {
}
