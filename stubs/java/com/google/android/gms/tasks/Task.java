// Stand-in for the Play services Task (play-services-tasks), the future type that Play services,
// Firebase and Places clients return. Completed by TaskCompletionSource; every listener runs on
// the main looper, as the real default executor does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Object lock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // The real task throws RuntimeExecutionException here instead of a plain
                // RuntimeException.
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    /** As the real overload: nothing is called once the activity is destroyed. */
    public Task<TResult> addOnSuccessListener(final Activity activity,
                                              final OnSuccessListener<? super TResult> listener) {
        return whenDone(() -> {
            // The real overload drops the listener already at the activity's onStop; here only a
            // destroyed activity skips it.
            if (isSuccessful() && (activity == null || !activity.isDestroyed())) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    /** Listeners are posted before anyone can see the task complete, so a test that waits for
     * completion and then idles the main looper runs them all. */
    boolean complete(TResult value, Exception error) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            result = value;
            exception = error;
            for (Runnable r : listeners) {
                post(r);
            }
            listeners.clear();
            complete = true;
            lock.notifyAll();
            return true;
        }
    }

    /** Blocks until complete; false when the time ran out (timeoutMs < 0 waits for ever). */
    boolean waitFor(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!complete) {
                long left = end - System.currentTimeMillis();
                if (timeoutMs < 0) {
                    lock.wait();
                } else if (left <= 0) {
                    return false;
                } else {
                    lock.wait(left);
                }
            }
            return true;
        }
    }

    private Task<TResult> whenDone(Runnable r) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(r);
                return this;
            }
        }
        post(r);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
