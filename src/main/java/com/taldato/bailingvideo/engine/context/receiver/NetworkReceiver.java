/*
 * Reacts to connectivity broadcasts by debouncing two delayed jobs on a shared static Handler:
 * networkRunnable runs 1 s after the last broadcast and snifferRunnable 15 s after it.
 * networkRunnable drops signalling when no network is active, and otherwise rejoins the channel if
 * a call is in progress. snifferRunnable starts the probe connection once a network is available.
 * Both jobs read their managers from the BlinkContext singleton.
 */
package com.taldato.bailingvideo.engine.context.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.signal.SignalSnifferManager;

/**
 * 断网广播接收器
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * the runnables run there. Being static, it is shared by every receiver instance, so they all
     * share the same pending jobs.
     */
    private static Handler handler = new Handler();
    /**
     * Static for the whole process. The first time networkRunnable sees an available network it
     * only clears this flag and does not rejoin.
     */
    private static boolean isFirst = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each broadcast cancels the pending copy before re-posting. For example, broadcasts at 0
        // ms and 600 ms give one networkRunnable run at 1600 ms and one snifferRunnable run at
        // 15600 ms.
        handler.removeCallbacks(networkRunnable);
        handler.postDelayed(networkRunnable, 1000);

        handler.removeCallbacks(snifferRunnable);
        handler.postDelayed(snifferRunnable, 15 * 1000);
    }

    public static Runnable snifferRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ConnectivityManager mConnMan = (ConnectivityManager) BlinkContext
                        .getInstance().appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = mConnMan.getActiveNetworkInfo();
                NetworkInfo wifiNet = mConnMan
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mMobileNet = mConnMan
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if ((wifiNet != null && wifiNet.getState() == NetworkInfo.State.CONNECTED) || mMobileNet == null || mMobileNet.getState() == NetworkInfo.State.CONNECTED) {
                }

                // Only the active network decides here. doConnectSnifferServer itself skips when
                // the probe client is already connected.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {

                    SignalSnifferManager sniffer = BlinkContext.getInstance()
                            .getSnifferManager();
                    if (null != sniffer) {
                        sniffer.doConnectSnifferServer();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static Runnable networkRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                boolean reconnect = true;
                ConnectivityManager mConnMan = (ConnectivityManager) BlinkContext.getInstance().appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = mConnMan.getActiveNetworkInfo();
                NetworkInfo wifiNet = mConnMan
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mMobileNet = mConnMan
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // reconnect stays true when either Wi-Fi or mobile reports CONNECTED. For example,
                // Wi-Fi DISCONNECTED with no mobile info gives false.
                if ((wifiNet == null || wifiNet.getState() != NetworkInfo.State.CONNECTED) && (mMobileNet == null || mMobileNet.getState() != NetworkInfo.State.CONNECTED)) {
                    reconnect = false;
                }

                BinClient binClient = BlinkContext.getInstance().getSignalManager().binClient;
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    if (!isFirst) {
                        // Rejoins only when binClient exists, it either reports needReconnect or a
                        // transport is CONNECTED, and the audio/video client is in a call.
                        if (binClient != null && (binClient.needReconnect() || reconnect)) {
                            FinLog.e("网络重新可用！！！！！");
                            if (BlinkContext.getInstance().getSignalManager() != null && BlinkContext.getInstance().getAudioVideoClient() != null
                                    && BlinkContext.getInstance().getAudioVideoClient().isInCall()) {
                                BlinkContext.getInstance().getSignalManager().reJoinChannel();
                            }
                        }

                        FinLog.d("Net work Reveived......Available");
                    }
                    isFirst = false;
                } else {
                    // With no active or no available network, signalling is disconnected and
                    // isFirst is left as it is.
                    BlinkContext.getInstance().getSignalManager().disConnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
