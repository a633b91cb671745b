/*
 * Stand-in for the Batch push SDK (com.batch.android:batch-sdk), which is not used here: only
 * Batch.Push.isBatchPush, the one member the app calls. A Batch push carries its payload under
 * the "com.batch" data key; anything else is not a Batch push.
 */
package com.batch.android;

import android.content.Intent;

public final class Batch {

    private Batch() {
    }

    public static final class Push {

        private Push() {
        }

        public static boolean isBatchPush(Intent intent) {
            return intent != null && intent.hasExtra("com.batch");
        }
    }
}
