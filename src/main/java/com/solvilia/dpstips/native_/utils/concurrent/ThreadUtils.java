package com.solvilia.dpstips.native_.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    /**
     * Bound to the main looper explicitly, so it can be created and used from any thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            // Counts per factory, so each named pool numbers its threads from 0.
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                // For name "Worker" threads are "Worker-Thread-0", "Worker-Thread-1", and so on.
                thread.setName(name + "-Thread-" + count++);
                return thread;
            }
        };
    }

    @Inject
    public ThreadUtils() {}

    /**
     * Returns whether the calling code is running on the main thread.
     *
     * @return whether the calling code is running on the main thread
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the supplied runnable on the main thread.  If the calling code is already
     * on the main thread, the runnable will be run on the calling thread; otherwise
     * it is run asynchronously (on the main thread).
     */
    public void runOnUiThread(Runnable r) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Runs synchronously, so exceptions from r reach the caller.
            r.run();
        } else {
            _uiHandler.post(r);
        }
    }

    /**
     * Posts a runnable for execution on the main thread.
     *
     * @param delayMillis The amount of time to defer the running of the task
     * @param removeExisting This will remove any existing tasks with the same
     *        runnable enqueued
     */
    public void postOnUiThread(Runnable r, long delayMillis, boolean removeExisting) {
        if (removeExisting) {
            // Only removes copies posted through this handler, not ones posted via View.post.
            _uiHandler.removeCallbacks(r);
        }
        // Zero or negative delays post without delay.
        if (delayMillis > 0) {
            _uiHandler.postDelayed(r, delayMillis);
        } else {
            _uiHandler.post(r);
        }
    }

    /**
     * Posts a runnable to the view.
     */
    public void post(View v, Runnable r) {
        // The view decides which handler runs r.
        v.post(r);
    }

    /**
     * Removes any pending posts of the runnable on the main thread.
     */
    public void removeUiThreadRunnable(Runnable r) {
        _uiHandler.removeCallbacks(r);
    }
}
