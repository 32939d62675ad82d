/*
 * Drives the whole engine from a test against a server named by system properties and prints every
 * callback. It grants the camera and microphone permissions, registers a front and a back camera
 * with Robolectric's camera shadow, and initialises BlinkEngine with the server address. It then
 * installs printing proxies as both event handlers and joins. The test thread owns the main looper
 * here, so runLooper keeps draining it for the chosen time so callbacks posted there run. The
 * engine then leaves, and the looper runs one more second for the work that posts.
 */
package com.taldato.bailingvideo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.BlinkEngineChannelManageEventHandler;
import com.taldato.bailingvideo.BlinkEngineEventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * An app under Robolectric that joins a call on a running call server and prints every callback:
 * {@code mvn -B -q test -Dtest=CallExample -Dexample.user=alice -Dexample.channel=room1}
 * (also example.server, default tcp://127.0.0.1:9100, and example.seconds, default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private Application app;

    @Test
    public void call() throws Exception {
        String server = System.getProperty("example.server", "tcp://127.0.0.1:9100");
        String user = System.getProperty("example.user", "alice");
        String channel = System.getProperty("example.channel", "room1");
        // Long.getLong returns the default 20 when the property is absent or not a number.
        long seconds = Long.getLong("example.seconds", 20);

        // the host's part: permissions and a front and a back camera
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera 0 is registered as front-facing and camera 1 as back-facing.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Runs whatever is already posted to the main looper before the engine starts.
        shadowOf(Looper.getMainLooper()).idle();

        BlinkEngine engine = BlinkEngine.init(app, server);
        engine.setBlinkEngineEventHandler(printer(BlinkEngineEventHandler.class, user));
        engine.setChannelManageEventHandler(printer(BlinkEngineChannelManageEventHandler.class, user));
        System.out.println("[" + user + "] joining " + channel + " on " + server + " for " + seconds + " s");
        engine.joinChannel(user, user, "", channel);
        engine.setLocalVideoView(BlinkEngine.createVideoView(app));
        // seconds * 1000 turns the run time into milliseconds; with the default 20 the loop pumps
        // for 20000 ms.
        runLooper(seconds * 1000);
        engine.leaveChannel();
        runLooper(1000);
    }

    /** A handler printing each callback; it binds a view to each member that joins and asks for the URLs once joined. */
    private <T> T printer(Class<T> type, String user) {
        // Like the test recorders, returns null from every call, so handler methods must return
        // void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered directly; toString gives the interface's simple
                // name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            System.out.println("[" + user + "] " + method.getName() + Arrays.toString(args == null ? new Object[0] : args));
            // onUserJoined's first argument is the user id, which gets a newly created view; state
            // 5005 from onConnectionStateChanged triggers the whiteboard and invite URL requests.
            if (method.getName().equals("onUserJoined")) {
                BlinkEngine.getInstance().setRemoteVideoView(BlinkEngine.createVideoView(app), (String) args[0]);
            } else if (method.getName().equals("onConnectionStateChanged") && (Integer) args[0] == 5005) {
                BlinkEngine.getInstance().requestWhiteBoardURL();
                BlinkEngine.getInstance().getInviteURL();
            }
            return null;
        }));
    }

    /**
     * Under Robolectric the main looper runs posted tasks only when idle() is called, so this loop
     * calls it every 20 ms until the wall-clock deadline. A task posted during the last sleep may
     * not run.
     */
    private static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
