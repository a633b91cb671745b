/*
 * Stand-in for Google Play's in-app update library (com.google.android.play:core): a task's
 * success callback.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
