/*
 * Runs a network probe cycle over a BinClient socket to a server whose host:port comes from the
 * static snifferServerUrl. After connecting, onconnected asks the SnifferBroker for a probe list.
 * That list arrives in SnifferNotifyListener, and SnifferTask probes each entry off the main
 * thread with an optional UDP check followed by a ping. The JSON result is stored, the socket is
 * torn down and a new BinClient reconnects, so the next onconnected reports the stored result
 * instead of requesting a list. received splits incoming requests from responses for the
 * transaction manager.
 */
package com.taldato.bailingvideo.engine.signal;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ISnifferNotifyListener;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.SnifferBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketCertificate;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketCallback;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.json.module.SnifferModule;
import com.taldato.bailingvideo.engine.binstack.json.module.SnifferNotifyModule;
import com.taldato.bailingvideo.engine.binstack.json.parser.GsonParser;
import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 探针模块
 */

public class SignalSnifferManager implements IBinSocketCallback,
        IBinSocketReceiveHandler, ISnifferNotifyListener {
    private static final String TAG = "SignalSnifferManager";
    /**
     * Static; chooseServer refills these on each doConnectSnifferServer, and the reconnect in
     * onPostExecute reuses them.
     */
    private static String SERVER_HOST = "";
    private static int SERVER_PORT = 0;

    public static String snifferServerUrl = "";

    /**
     * Optional certificate stream. When it is set it is wrapped once into cer; when it is null,
     * cer is cleared and the connection is made without it.
     */
    public static InputStream certificate = null;
    BinSocketCertificate cer;

    public BinClient binClient = BinClient.getInstanceNew();

    /**
     * Holds a finished probe result between the disconnect in onPostExecute and the next
     * onconnected. Empty or null means no report is pending.
     */
    private String snifferModuleResult;

    @Override
    public void received(BinMessage message) {
        // Requests are answered at once; anything else is matched to an outstanding transaction.
        if (message.isMessageType(BinMessageType.CinRequest)) {
            requestReceived(message.toRequest());
        } else {
            responseReceived(message.toResponse());
        }

    }

    private SnifferBroker snifferBroker;

    public SignalSnifferManager() {
        initBrokers();
    }

    private void initBrokers() {
        snifferBroker = new SnifferBroker(this);
    }

    /**
     * For example, "host:9000" gives host "host" and port 9000. A value with no colon or a
     * non-numeric port throws, and doConnectSnifferServer catches it before any connect attempt.
     */
    private void chooseServer() {

        String[] serverUrl = snifferServerUrl.split(":");
        SERVER_HOST = serverUrl[0];
        SERVER_PORT = Integer.valueOf(serverUrl[1]);
    }

    public void doConnectSnifferServer() {
        try {
            chooseServer();
            if (binClient == null) {
                binClient = BinClient.getInstanceNew();
            }

            // Skipped when already connected or when the host is empty, so repeated network
            // broadcasts do not start a second connect.
            if (false == binClient.isConnected()
                    && !TextUtils.isEmpty(SERVER_HOST)) {
                try {
                    // Once built, cer is reused for every later connect while the stream is still
                    // set.
                    if (cer == null && certificate != null) {
                        cer = new BinSocketCertificate(null, certificate, "", "");
                    }

                    if (certificate == null) {
                        cer = null;
                    }

                    binClient.connect(SERVER_HOST, SERVER_PORT, this, this, cer);

                    FinLog.i(TAG, "Snifferserverlist: do Connect.... Host: "
                            + SERVER_HOST + " Port: " + SERVER_PORT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSnifferList() {
        snifferBroker.getSnifferList();
    }

    @Override
    public void disconnected() {
    }

    private void responseReceived(BinResponse response) {
        try {
            if (binClient.getSocket().getManager() != null) {
                // Looks up the pending transaction by the response key, hands the response and
                // transaction to the handler pool, then releases the key.
                BinTransaction trans = binClient.getSocket().getManager()
                        .get(response.getKey());
                BinSocketHandlerThreadPool.addTask(response, trans);
                trans.removeKey();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void requestReceived(BinRequest request) {
        try {
            BinTransaction trans = binClient.getSocket().getManager()
                    .create(request, null);
            // The switch has only a default branch, so every incoming request gets an OK reply
            // whatever its method.
            switch (trans.request().getMethod()) {
                default:
                    trans.sendResponse(BinResponseCode.OK);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onconnected() {// connected
        FinLog.i(TAG, "Sniffer Socket Connected....");
        // The broker is given the current client on each connect, because onPostExecute replaces
        // binClient with a new instance.
        snifferBroker.setCinClient(binClient);
        // With no stored result, a fresh probe list is requested. Otherwise the stored result is
        // reported and cleared, so the connect after that asks for a list again.
        if (TextUtils.isEmpty(snifferModuleResult)) {
            getSnifferList();
        } else {
            if (null == snifferBroker) {
                initBrokers();
            }
            snifferBroker.report(snifferModuleResult, "1");
            snifferModuleResult = "";
        }
    }

    @Override
    public void connectFailed() {
        FinLog.w(TAG, "Sniffer Socket Failed!!!!");
    }

    @Override
    public void onSendBack(int len) {
    }

    @Override
    public void onRecvBack(int len) {
    }

    @Override
    public void SnifferNotifyListener(List<SnifferNotifyModule> modules) {
        // THREAD_POOL_EXECUTOR lets the blocking UDP and ping work run in parallel with other
        // AsyncTasks instead of on the serial default executor.
        new SnifferTask(modules)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SnifferTask extends AsyncTask<String, Boolean, String> {
        List<SnifferNotifyModule> snifferNotifyModules;

        public SnifferTask(List<SnifferNotifyModule> snifferNotifyModules) {
            this.snifferNotifyModules = snifferNotifyModules;
        }

        @Override
        protected String doInBackground(String... params) {
            List<SnifferModule> snifferModules = new ArrayList<SnifferModule>();
            // An entry that fails its UDP test is dropped and never pinged. For example, three
            // entries where only the second fails the UDP test give a list of two results.
            for (int i = 0; i < snifferNotifyModules.size(); i++) {
                boolean udpResult = true;
                SnifferNotifyModule snifferNotifyModule = snifferNotifyModules
                        .get(i);
                // An empty port or "0" skips the UDP test, and the entry counts as passed.
                if (!TextUtils.isEmpty(snifferNotifyModule.Port)
                        && !"0".equals(snifferNotifyModule.Port)) {
                    udpResult = UDPTest(snifferNotifyModule);
                }

                if (udpResult) {
                    SnifferModule snifferModule = BlinkUtils.ping(
                            snifferNotifyModule.IP,
                            snifferNotifyModule.Interval,
                            snifferNotifyModule.Count,
                            snifferNotifyModule.PayloadSize);
                    snifferModules.add(snifferModule);
                }
            }

            return GsonParser.moduleTojson(snifferModules);
        }

        @Override
        protected void onPostExecute(String snifferModules) {
            // If the result is empty there is no disconnect and no reconnect, and the cycle stops
            // until the next doConnectSnifferServer.
            if (!snifferModules.isEmpty()) {

                try {
                    // 取样完成，关闭连接后重新连接
                    if (null != binClient.getSocket()){
                        // The old socket and client are shut down before binClient is replaced
                        // below.
                        binClient.getSocket().disconnected();
                        binClient.disconnect(true);

                    }

                    // Stored before the new connect, so the onconnected that follows takes the
                    // report branch.
                    snifferModuleResult = snifferModules;
                    binClient = BinClient.getInstanceNew();
                    if (!TextUtils.isEmpty(SERVER_HOST)) {
                        try {
                            if (cer == null && certificate != null) {
                                cer = new BinSocketCertificate(null, certificate, "", "");
                            }

                            if (certificate == null) {
                                cer = null;
                            }

                            binClient.connect(SERVER_HOST, SERVER_PORT, SignalSnifferManager.this, SignalSnifferManager.this, cer);
                            FinLog.i(TAG, "Snifferserverlist: do Connect..onPostExecute.. Host: " + SERVER_HOST + " Port: " + SERVER_PORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends one small JSON datagram and waits at most 1000 ms for a reply of up to 1024 bytes. It
     * returns true only when the reply parses as JSON with code 0. A timeout, an unresolvable
     * host, a bad port or a non-JSON reply all end in the catch with false, and the socket is
     * closed in finally on every path.
     */
    private boolean UDPTest(SnifferNotifyModule snifferNotifyModule) {
        boolean result = false;
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 1);
            jsonObject.put("key", "");
            byte[] sendMessage = jsonObject.toString().getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendMessage,
                    sendMessage.length, InetAddress.getByName(snifferNotifyModule.IP),
                    Integer.valueOf(snifferNotifyModule.Port));

            datagramSocket.setSoTimeout(1000);
            datagramSocket.send(sendPacket);
            byte[] receive = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receive,
                    receive.length);
            datagramSocket.receive(receivePacket);
            FinLog.d("Sniffer UDPTest....Host: "
                    + receivePacket.getAddress().getHostAddress() + " Port: "
                    + receivePacket.getPort());
            String resultStr = new String(receivePacket.getData(), 0,
                    receivePacket.getLength());
            // A reply longer than the buffer is cut off at 1024 bytes, which makes the JSON parse
            // fail and the result false.
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject resultObject = new JSONObject(resultStr);
                int code = resultObject.getInt("code");
                if (code == 0) {// "code": 0,
                    result = true;
                    FinLog.d("Sniffer UDPTest : Result OK !");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        FinLog.d("Sniffer UDPTest....Result: " + result);
        return result;

    }

}
