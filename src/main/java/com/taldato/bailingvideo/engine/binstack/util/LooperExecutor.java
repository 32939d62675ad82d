/*
 * Starts one daemon thread with its own Looper and posts tasks to its Handler, so tasks run one at
 * a time in post order; a second, lazily created Handler posts to the main looper instead.
 */
package com.taldato.bailingvideo.engine.binstack.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks in order on a looper thread of its own, started once by requestStart, and posts
 * others to the main looper.
 */
public class LooperExecutor implements Executor {
    private Handler handler;
    private Handler mainHandler;

    public synchronized void requestStart() {
        if (handler != null) {
            return;
        }
        Thread thread = new Thread("LooperExecutor") {
            @Override
            public void run() {
                Looper.prepare();
                synchronized (LooperExecutor.this) {
                    handler = new Handler(Looper.myLooper());
                    LooperExecutor.this.notifyAll();
                }
                Looper.loop();
            }
        };
        thread.setDaemon(true);
        thread.start();
        // requestStart holds the monitor, and wait releases it so the new thread can enter its
        // synchronized block, set handler and call notifyAll; the loop guards against waking
        // before handler is set.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void execute(Runnable runnable) {
        requestStart();
        handler.post(runnable);
    }

    public void executeInMainThread(Runnable runnable) {
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }
}
