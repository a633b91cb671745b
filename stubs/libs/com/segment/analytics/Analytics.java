/* Stand-in for Segment's Analytics client (analytics is not part of this build): it sends nothing. */
package com.segment.analytics;

import android.content.Context;

public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics with(Context context) {
        return INSTANCE;
    }

    public void identify(String userId, Traits traits, Options options) {
    }

    public void track(String event, Properties properties) {
    }
}
