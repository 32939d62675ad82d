/*
 * Starts a local CallServer and a BlinkEngine connected to it for every Robolectric test, and
 * turns each engine callback into a text entry that tests can wait on. startEngine grants
 * permissions, registers two cameras, sets the static ConfigParameter fields, starts the server
 * and then initialises the engine against the port that start() returned. Only then does it
 * install the two recording proxies. stopEngine releases the singletons and then stops the server.
 * Callbacks may arrive on any thread while the test thread reads them, so every access to the
 * shared events list locks on it.
 */
package com.taldato.bailingvideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callserver.CallServer;

/**
 * Plays the app's host under Robolectric: permissions, a front and a back camera, a call server
 * stand-in on a free port, and both event handlers recording every callback as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * Replaced in every test; subclasses read its port and query its member state.
     */
    protected CallServer server;
    protected Application app;
    /**
     * Entries are appended in the order the callbacks fire and are never cleared during a test, so
     * await can match an entry recorded before it was called.
     */
    protected final List<String> events = new ArrayList<String>();

    @Before
    public void startEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);

        // These static fields persist across tests, so they are reset here before init reads them.
        ConfigParameter.userType = BlinkEngine.UserType.Blink_User_Normal;
        ConfigParameter.connectionMode = ConfigParameter.CONNECTION_MODE_RELAY;
        ConfigParameter.isAudioOnly = false;
        server = new CallServer(0);
        int port = server.start();
        // Clears the static context so that init starts from the same state in every test.
        BlinkContext.appContext = null;
        BlinkEngine.init(app, "tcp://127.0.0.1:" + port);
        BlinkEngine.getInstance().setBlinkEngineEventHandler(recorder(BlinkEngineEventHandler.class));
        BlinkEngine.getInstance().setChannelManageEventHandler(recorder(BlinkEngineChannelManageEventHandler.class));
    }

    @After
    public void stopEngine() {
        // The engine and client singletons outlive the test, so they are detached before the
        // server they point at is stopped.
        BlinkEngine.getInstance().leaveChannel();
        BinClient.getInstance().disconnect(false);
        server.stop();
    }

    private <T> T recorder(Class<T> type) {
        // A dynamic proxy implements every handler method at once and returns null, so only
        // handler methods that return void or an object can be recorded.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered without recording. Returning null from hashCode
                // would throw a NullPointerException when the result is unboxed.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            synchronized (events) {
                // A call such as onConnectionStateChanged(5005) becomes
                // "onConnectionStateChanged[5005]", and a call with no arguments becomes "name[]".
                // Without the empty array, Arrays.toString would give "null".
                events.add(method.getName() + Arrays.toString(args == null ? new Object[0] : args));
            }
            return null;
        }));
    }

    /**
     * Runs the main looper until a recorded callback starts with the given text, and returns it.
     */
    protected String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper, so callbacks delivered there reach events.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return event;
                    }
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no " + prefix + " in " + events);
        return null;
    }

    /**
     * Joins the channel as the given user and waits for the server's OK.
     */
    protected void join(String userId, String channel) throws InterruptedException {
        BlinkEngine.getInstance().joinChannel(userId, userId + " name", "", channel);
        // Returns only after that callback has been recorded, so callers may rely on the join
        // having been accepted.
        await("onConnectionStateChanged[5005]");
    }
}
