// Stand-in for the Play Core Task, the future type of the Play Core library (not the Play
// services one). The stand-in's tasks are complete when made; listeners run posted on the main
// looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {

    private final ResultT result;

    /** The real class is abstract; the stand-in's tasks are made complete with their result. */
    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
