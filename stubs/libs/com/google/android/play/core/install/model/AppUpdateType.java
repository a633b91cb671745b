/*
 * Stand-in for Google Play's in-app update library (com.google.android.play:core), which no
 * registry here serves: the update types, as the library numbers them.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
