// Stand-in for Play Services' com.google.android.gms.tasks.Task (not served here): the result of
// an asynchronous call; its source decides when the success listeners run.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
