/*
 * Reports client details to the server and stores the configuration it sends back.
 * checkClientParams sends the five values as a JSON body in a Config request; onResponseOk then
 * saves the version from response header 21 and the h264Profile field of the JSON body into
 * BlinkSessionManager under the BLINK_CONFIG_ keys. Failed responses are only logged.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import android.text.TextUtils;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.context.BlinkContext;

import org.json.JSONObject;

/**
 * 客户端配置检测<br/>
 */
public class ConfigBroker extends BaseBroker {

	private String TAG = "ConfigBroker";

	public final static int EVENT_CLIENTPARAMS = 1;

	private IBinSocket _socket;

	/**
	 * _client is taken from the BinClient singleton here so that checkClientParams can fetch its
	 * socket.
	 */
	public ConfigBroker() {
		super();
		_client = BinClient.getInstance();
	}

	/**
	 * 上报客户端参数，检测配置
	 * 
	 * @param sdkVersion
	 * @param configVersion
	 * @param osType
	 * @param osVersion
	 * @param deviceModel
	 */
	public void checkClientParams(String sdkVersion, String configVersion, String osType, String osVersion,
			String deviceModel) {
		// Any exception while building or sending is caught and ignored, so the caller gets no
		// sign that nothing was sent; a missing or disconnected socket likewise just skips the
		// send.
		try {
			_socket = _client.getSocket();
			BinRequest binReq = getRequest(BinRequestMethod.Config, EVENT_CLIENTPARAMS);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sdkVersion", sdkVersion);
			jsonObject.put("configVersion", configVersion);
			jsonObject.put("osType", osType);
			jsonObject.put("osVersion", osVersion);
			jsonObject.put("deviceModel", deviceModel);
			BinBody body = new BinBody(jsonObject.toString());
			addBody(binReq, body);
			FinLog.d("-x--x-x--- Config Request checkClientParams: "+jsonObject.toString());
			if (null != _socket && _socket.isConnected()) {
				_socket.getManager().create(binReq, this).sendRequest();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onRespNotOk(byte failedType, BinTransaction trans) {
		FinLog.d("-x--x-x--- Config Response Not OK: failedType: " + failedType);
	}

	@Override
	public void onResponseOk(BinTransaction trans, BinResponse response) {
		int event = getEvent(trans);
		switch (event) {
		case EVENT_CLIENTPARAMS:
			try {
				// The version is read from the response under header 21 and stored before the body
				// is looked at, so it is saved even when the body is empty.
				String version = getString(trans.response(), (byte) 21);
				BlinkSessionManager.getInstance().put(BlinkContext.BLINK_CONFIG_VERSION, version);
				String body = "";
				// profile starts as a single space and is stored as such when the body is empty;
				// if the body has no h264Profile, getString throws, the catch prints the trace and
				// no profile is stored, though the version already was.
				String profile = " ";
				if (null != response.getBody()) {
					body = response.getBody().getString();
				}
				if (!TextUtils.isEmpty(body)) {
					FinLog.d("-x--x-x--- Config Response: Version: " + version + " body: " + body);
					JSONObject jsonObject = new JSONObject(body);
					profile = jsonObject.getString("h264Profile");
				}
				BlinkSessionManager.getInstance().put(BlinkContext.BLINK_CONFIG_PROFILE, profile);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}

	}

}
