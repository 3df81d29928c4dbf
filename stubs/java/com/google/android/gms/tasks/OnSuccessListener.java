/*
 * Stand-in for the Play services task, which is not served here: only the members PlayUpdate calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
