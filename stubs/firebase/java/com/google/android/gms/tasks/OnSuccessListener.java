// A plain stand-in for Firebase Cloud Messaging, which can't be had here: this is the small part of
// the Play services Task API that its getToken and subscribeToTopic return.
package com.google.android.gms.tasks;

/**
 * Called with the result of a Task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
