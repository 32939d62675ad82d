package com.taldato.bailingvideo.engine.binstack.util;

import android.text.TextUtils;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.engine.binstack.json.module.SnifferModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers of the engine: the server address form, the sniffer's ping, a download, and the
 * video-size arithmetic and flags the media code shares.
 */
public class BlinkUtils {

    /**
     * The size of the last profile set through setVideoParameters, the upper bound for
     * changeVideoSize. Starts at the default profile (480P_15f_1).
     */
    public static int ProfileVideoWidth = BlinkEngine.BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
    public static int ProfileVideoHeight = BlinkEngine.BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1.getVideoHeight();

    /**
     * Whether a second, small video stream is sent beside the main one. Off by default.
     */
    public static boolean isMediaStreamTiny = false;

    private final static String CONNECTIONMODE_TCP = "tcp://";
    private final static String CONNECTIONMODE_QUIC = "quic://";

    public static String VOIPServerAddressConfig(String url) {
        String cmpServer = "";

        if (TextUtils.isEmpty(url)) {
            return cmpServer;
        }
        if (url.indexOf(CONNECTIONMODE_TCP) != -1) {
            BlinkEngine.getInstance().setBlinkConnectionMode(false);
            cmpServer = url.substring(CONNECTIONMODE_TCP.length(), url.length());
        } else if (url.indexOf(CONNECTIONMODE_QUIC) != -1) {
            BlinkEngine.getInstance().setBlinkConnectionMode(true);
            cmpServer = url.substring(CONNECTIONMODE_QUIC.length(), url.length());
        } else {
            cmpServer = url;
            BlinkEngine.getInstance().setBlinkConnectionMode(false);
        }

        return cmpServer;
    }

    /**
     * count sizes both the result array and the -c option; Integer.valueOf throws
     * NumberFormatException before any ping runs when count is not a number, while interval and
     * payloadSize go to -w and -s unchanged.
     */
    public static SnifferModule ping(String host, String interval, String count, String payloadSize) {
        FinLog.d("Sniffer Ping Test Start------");
        /**
         * 延时初始化为-1
         */
        float[] arrayDelay = new float[Integer.valueOf(count)];
        // Slots left at -1 mark probes with no parsed reply.
        for (int i = 0; i < arrayDelay.length; i++) {
            arrayDelay[i] = -1;
        }
        SnifferModule module = new SnifferModule();
        // Passing an array to exec runs ping without a shell, so each argument reaches it as
        // given.
        String[] command = new String[]{"ping", "-c", String.valueOf(arrayDelay.length), "-s", payloadSize, "-w", interval, host};
        String execString = TextUtils.join(" ", command);
        FinLog.d("Sniffer Ping Test " + execString);
        String sourceString = "";
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Output is read only after ping has exited.
            process.waitFor();
            InputStream input = process.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            int index = 0;
            while ((line = in.readLine()) != null) {
                sourceString = "";
                buffer.append(line).append("\r\n");
                FinLog.d("Sniffer Ping Test: " + line);
                if (line.contains("time=")) {
                    // Takes the text between "time=" and " ms", so "time=12.3 ms" gives 12.3.
                    sourceString = line.substring(line.indexOf("time=") + "time=".length(), line.indexOf(" ms"));
                    // Replies past count (duplicates) are left out.
                    if (!TextUtils.isEmpty(sourceString) && index < arrayDelay.length) {
                        // Float.valueOf throws on text it cannot read; the outer catch then stops
                        // parsing, and the delays stored so far are kept.
                        arrayDelay[index] = Float.valueOf(sourceString);
                        index++;
                    }
                }
            }
            // Closes the output and ends the process, so no descriptor is left behind.
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed ping keeps every slot at -1, the mark of a probe with no reply.
        module.ArrayDelay = arrayDelay;
        module.HostAddr = host;
        return module;
    }

    public static InputStream downLoadFromUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only a connect timeout is set. The caller owns the returned stream and must close it.
        conn.setConnectTimeout(3 * 1000);
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        // getInputStream throws IOException when the connection fails or the server answers with
        // an error status, and that reaches the caller.
        InputStream inputStream = conn.getInputStream();
        return inputStream;
    }

    /**
     * v1 / v2, unrounded: a rounded scale would turn 640 / (640 / 176.0) into 175.99..., which
     * getInt then cuts to the wrong multiple of 16.
     */
    public static double div(double v1, double v2) {
        return v1 / v2;
    }

    /**
     * The whole part of a value, e.g. 8.25 gives 8 and -8.25 gives -8.
     */
    public static int getInt(double value) {
        return (int) value;
    }

    /**
     * The bytes read as UTF-8 text.
     */
    public static String byteArrayToStr(byte[] bytes) {
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
