/*
 * Runs posted tasks one at a time, in post order, on a single HandlerThread. Every access to the
 * thread and handler goes through one lock, so start, stop and execute may be called from any
 * thread. Before requestStart, or after requestStop until the next requestStart, execute drops
 * tasks with a warning.
 */
package com.synetix.joywok.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * One background thread with a Looper; tasks run in order. requestStart before use,
 * requestStop when done.
 */
public class LooperExecutor implements Executor {

    private final Object lock = new Object();
    private HandlerThread mThread;
    private Handler mHandler;

    public void requestStart() {
        synchronized (lock) {
            // A second start while running does nothing.
            if ( mThread != null ) {
                return;
            }
            mThread = new HandlerThread("LooperExecutor");
            mThread.start();
            // getLooper waits until the thread has prepared its Looper, so the handler is attached
            // before the lock is released.
            mHandler = new Handler(mThread.getLooper());
        }
    }

    public void requestStop() {
        synchronized (lock) {
            if ( mThread == null ) {
                return;
            }
            // Pending and delayed tasks are removed first; quitSafely then lets only an already
            // running task finish.
            mHandler.removeCallbacksAndMessages(null);
            mThread.quitSafely();
            mThread = null;
            mHandler = null;
        }
    }

    @Override
    public void execute(Runnable runnable) {
        execute(runnable, 0);
    }

    /** Runs the task after delayMillis on the executor thread. */
    public void execute(Runnable runnable, int delayMillis) {
        synchronized (lock) {
            if ( mHandler == null ) {
                Lg.w("LooperExecutor/not running, task dropped");
                return;
            }
            // Zero or negative delays post immediately.
            if ( delayMillis > 0 ) {
                mHandler.postDelayed(runnable, delayMillis);
            } else {
                mHandler.post(runnable);
            }
        }
    }
}
