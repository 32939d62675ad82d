/*
 * Delivers in-app broadcasts without the system. registerReceiver stores receiver and filter
 * pairs; sendBroadcast packs the action, extras and result code into an Intent, picks the
 * receivers whose filter matches the action, and posts one task to the main Handler that calls
 * each of them with its own copy. The receiver built by getReceiver undoes the packing, taking the
 * result code back out of the extras before the listener sees them.
 */
package com.taldato.bailingvideo.engine.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Broadcasts that stay inside the app: receivers registered here with a filter get the matching
 * broadcasts on the main thread, whatever thread sends them. Nothing goes through the system.
 */
public class DataBroadcast {

    /**
     * Hears one broadcast: its action, its result code and its extras (never null).
     */
    public interface DataBroadcasterListener {
        void onReceive(String action, int resultCode, Bundle bundle);
    }

    private static final String EXTRA_RESULT_CODE = "com.taldato.bailingvideo.broadcast.RESULT_CODE";
    private static final String KEY = "key";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets sendBroadcast iterate while another thread registers; a receiver
     * registered twice gets each matching broadcast twice.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    public DataBroadcast(Context context) {
        this.context = context;
    }

    /**
     * A receiver that unpacks the broadcast and hands it to the listener.
     */
    public BroadcastReceiver getReceiver(final DataBroadcasterListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are copied, so removing the result code leaves the intent unchanged;
                // missing extras give an empty bundle.
                Bundle bundle = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                // An absent result code reads as 0.
                int resultCode = bundle.getInt(EXTRA_RESULT_CODE);
                bundle.remove(EXTRA_RESULT_CODE);
                listener.onReceive(intent.getAction(), resultCode, bundle);
            }
        };
    }

    /**
     * Registers the receiver for the actions of the filter; broadcasts sent from now on reach it.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public void sendBroadcast(String action, int resultCode) {
        sendBroadcast(action, resultCode, new Bundle());
    }

    /**
     * Sends the value under "key" in the bundle.
     */
    public void sendBroadcast(String action, int resultCode, int key) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY, key);
        sendBroadcast(action, resultCode, bundle);
    }

    /**
     * Picks the receivers whose filter matches now and delivers to them, in registration order,
     * on the main thread.
     */
    public void sendBroadcast(String action, int resultCode, Bundle bundle) {
        final Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Put after the caller's extras, so a caller key of the same name is overwritten.
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);

        // Targets are chosen at send time, so a receiver registered after this call misses this
        // broadcast even though delivery comes later.
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        for (Registration registration : registrations) {
            if (registration.filter.matchAction(action)) {
                targets.add(registration.receiver);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    // Each receiver gets a fresh Intent, so changes one receiver makes to it do
                    // not reach the next.
                    receiver.onReceive(context, new Intent(intent));
                }
            }
        });
    }

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
