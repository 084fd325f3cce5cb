// Stand-in for Play Core's task: the result of an asynchronous call. It completes on the main
// looper, after the caller has added its listeners; a listener added later gets the result posted.
// The stand-in's calls always succeed, so failure listeners are kept out of the way and never run.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final T result;
    private boolean complete;

    public Task(final T result) {
        this.result = result;
        handler.post(() -> {
            complete = true;
            for (OnSuccessListener<? super T> listener : successListeners) {
                listener.onSuccess(result);
            }
            successListeners.clear();
        });
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (complete) {
            handler.post(() -> listener.onSuccess(result));
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
