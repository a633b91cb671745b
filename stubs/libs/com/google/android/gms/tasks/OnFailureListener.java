/* Stand-in for Play services' OnFailureListener (see SmsRetriever). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
