// Stand-in for the Play services Tasks helpers (completed tasks and blocking await).
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Only these helpers exist here; the real class also has forCanceled, whenAll, whenAllSuccess and
 * whenAllComplete.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    public static <TResult> TResult await(Task<TResult> task)
            throws ExecutionException, InterruptedException {
        checkNotMainThread();
        task.waitFor(-1);
        return resultOf(task);
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        checkNotMainThread();
        if (!task.waitFor(unit.toMillis(timeout))) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        return resultOf(task);
    }

    private static <TResult> TResult resultOf(Task<TResult> task) throws ExecutionException {
        if (task.getException() != null) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    /** As the real await: the main thread must never block on a task. */
    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }
}
