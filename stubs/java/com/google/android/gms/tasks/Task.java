/*
 * Stand-in for the Play services task, which is not served here: only the members PlayUpdate calls.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Already finished with a result; success listeners hear of it on the main thread, failure
 * listeners never do.
 */
public final class Task<T> {
    private final T result;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
