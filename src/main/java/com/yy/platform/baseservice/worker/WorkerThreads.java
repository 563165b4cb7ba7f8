package com.yy.platform.baseservice.worker;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's one worker thread: logging and the channel's callbacks run on it.
 */
public class WorkerThreads {
    private static HandlerThread sThread = null;
    private static Handler sHandler = null;

    /**
     * Calling this again while the thread runs keeps the same thread and handler.
     */
    public static synchronized void start() {
        if (sThread == null) {
            sThread = new HandlerThread("yyservice-worker");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
    }

    /**
     * Null before start and after stop.
     */
    public static synchronized Handler getHandler() {
        return sHandler;
    }

    /**
     * Dropped when the thread is not running.
     */
    public static synchronized void post(Runnable task) {
        if (sHandler != null) {
            sHandler.post(task);
        }
    }

    /**
     * Pending tasks are dropped.
     */
    public static synchronized void stop() {
        if (sThread != null) {
            // quit discards every queued message, including ones not yet due; a later start makes
            // a new thread.
            sThread.quit();
            sThread = null;
            sHandler = null;
        }
    }
}
