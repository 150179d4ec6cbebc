// A plain stand-in for Firebase Cloud Messaging, which can't be had here: this is the small part of
// the Play services Task API that its getToken and subscribeToTopic return.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that has already succeeded with its result. As with the real API, success listeners are
 * called later on the main thread, never inside addOnSuccessListener itself.
 */
public class Task<TResult> {
    private final TResult result;

    /**
     * The real Task is abstract and completed through TaskCompletionSource; here any caller builds
     * an already successful one.
     */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
