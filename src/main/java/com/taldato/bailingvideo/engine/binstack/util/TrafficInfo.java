/*
 * Measures network traffic through TrafficStats and reports per-second speeds in KB to a Handler.
 * The three speed getters each keep their own baseline in preRxBytes, preTxBytes or preRTxBytes
 * and return the change since their last call. For that reason startCalculateNetSpeed resets the
 * baselines before its Timer starts calling the getters once a second. Receive and combined
 * figures use the counters of the uid held in the static field, while send speed uses device-wide
 * totals. stopCalculateNetSpeed cancels the Timer.
 */
package com.taldato.bailingvideo.engine.binstack.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficInfo {

    private long preRxBytes = 0L;
    private long preTxBytes = 0L;
    private long preRTxBytes = 0L;
    private Context mContext;
    private Handler mHandler;
    /**
     * Static, so constructing any instance overwrites the uid used by every instance.
     */
    static int uid;
    private Timer mTimer = null;
    private static final int UNSUPPORTED = -1;
    private final int UPDATE_FREQUENCY = 1; // 更新间隔（单位秒）
    /**
     * Tick counter; with UPDATE_FREQUENCY at 1 it equals the frequency on every tick, so each tick
     * reports.
     */
    private int times = UPDATE_FREQUENCY;
    private static final String LOG_TAG = "test";
    private static TrafficInfo instance;

    public TrafficInfo(Context mContext, Handler mHandler, int uid) {
        this.mContext = mContext;
        this.mHandler = mHandler;
        TrafficInfo.uid = uid;
    }

    public TrafficInfo(Context mContext, Handler mHandler) {
        this.mContext = mContext;
        this.mHandler = mHandler;
        uid = getUid();
    }

    /**
     * Lazily creates one shared instance; once it exists, the Context and Handler passed in later
     * calls are ignored.
     */
    public static TrafficInfo getInstant(Context mContext, Handler mHandler) {
        if (instance == null) {
            instance = new TrafficInfo(mContext, mHandler);
        }
        return instance;
    }

    /**
     * 获取IP数据流量总数
     *
     * @return IP数据流量总数
     */
    public long getTrafficInfo() {
        long rcvTraffic = UNSUPPORTED;
        long sndTraffic = UNSUPPORTED;
        rcvTraffic = getRcvTraffic();
        sndTraffic = getSndTraffic();

        // TrafficStats returns -1 when counters are unsupported, so one missing side makes the
        // whole result unsupported rather than a wrong total.
        if (rcvTraffic == UNSUPPORTED || sndTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }

        return (rcvTraffic + sndTraffic);

    }

    /**
     * 获取IP数据接受流量总数
     *
     * @return IP数据接受流量总数
     */
    public long getRcvTraffic() {
        long rcvTraffic = UNSUPPORTED;
        rcvTraffic = TrafficStats.getUidRxBytes(uid);

        if (rcvTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }

        return rcvTraffic;
    }

    /**
     * 获取IP数据发送流量总数
     *
     * @return IP数据发送流量总数
     */
    public long getSndTraffic() {
        long sndTraffic = UNSUPPORTED;
        sndTraffic = TrafficStats.getUidTxBytes(uid);

        if (sndTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }

        return sndTraffic;
    }

    /**
     * 获取网络Rx字节总数
     *
     * @return 网络Rx字节总数
     */
    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * 获取网络Tx字节总数
     *
     * @return 网络数Tx字节总数
     */
    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    public double getNetSendSpeed() {
        long curTxBytes = getNetworkTxBytes();
        // A zero baseline is taken as unset, so the first call records the counter and returns
        // 0.0.
        if (preTxBytes == 0)
            preTxBytes = curTxBytes;
        long bytes = curTxBytes - preTxBytes;
        preTxBytes = curTxBytes;
        // Divides the byte change by 1024, so 2560 bytes gives 2.5; changes above 10000 KB, or
        // negative ones where the counter went down, give 0.0.
        double kb = bytes / 1024.0;
        if (kb > 10000 || kb < 0) {
            return 0.0;
        }
        BigDecimal bd = new BigDecimal(kb);
        // Rounded half up to one decimal, so 1.25 becomes 1.3.
        return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public double getNetRcvSpeed() {
        long curRxBytes = getRcvTraffic();
        if (preRxBytes == 0)
            preRxBytes = curRxBytes;
        long bytes = curRxBytes - preRxBytes;
        preRxBytes = curRxBytes;
        double kb = bytes / 1024.0;
        if (kb > 10000 || kb < 0) {
            return 0.0;
        }

        BigDecimal bd = new BigDecimal(kb);
        return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public double getNetTotalSpeed() {
        long curRTxBytes = getTrafficInfo();
        if (preRTxBytes == 0)
            preRTxBytes = curRTxBytes;
        long bytes = curRTxBytes - preRTxBytes;
        preRTxBytes = curRTxBytes;
        double kb = bytes / 1024.0;
        if (kb > 10000 || kb < 0) {
            return 0.0;
        }
        BigDecimal bd = new BigDecimal(kb);
        return bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public void startCalculateNetSpeed() {
        preTxBytes = getNetworkTxBytes();
        preRxBytes = getRcvTraffic();
        preRTxBytes = getTrafficInfo();
        // One NetSpeed object is reused: each message carries the same instance, and its fields
        // are overwritten on the next tick.
        final NetSpeed netSpeed = new NetSpeed();
        // Cancels any running Timer so that repeated starts do not leave two timers posting.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimer == null) {
            mTimer = new Timer();
            // Runs first after 1000 ms and then every 1000 ms on the Timer's own thread; the
            // Handler delivers message what=1 on its own thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (times == UPDATE_FREQUENCY) {
                        Message msg = new Message();
                        msg.what = 1;
                        netSpeed.sendSpeed = getNetSendSpeed();
                        netSpeed.rcvSpeed = getNetRcvSpeed();
                        netSpeed.totalSpeed = getNetTotalSpeed();
                        msg.obj = netSpeed;
                        mHandler.sendMessage(msg);
                        times = 1;
                    } else {
                        times++;
                    }
                }
            }, 1000, 1000);
        }
    }

    public class NetSpeed {
        public double sendSpeed;
        public double rcvSpeed;
        public double totalSpeed;
    }

    /**
     * Does nothing if no Timer is running; the baselines are kept until the next start resets
     * them.
     */
    public void stopCalculateNetSpeed() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Looks up this package's uid and returns -1 if the package is not found.
     */
    public int getUid() {
        PackageManager pm;
        try {
            pm = mContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            return ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
