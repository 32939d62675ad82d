/*
 * Sends the four channel-management requests (role change, apply, manage action, channel answer)
 * over the shared BinClient and turns their results into SignalEvents callbacks. Each send method
 * builds a ChannelManage request tagged with an EVENT_ code, adds headers under small byte keys,
 * and sends only when BinClient reports a connection; otherwise it just logs. When the transaction
 * ends, onResponseOk or onRespNotOk reads the event code and the request's own headers back to
 * rebuild the callback arguments, so what is written at send time is what the callbacks later
 * report. handleRequest covers the server-pushed messages for the same four events.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.BlinkResponseCode;
import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.signal.SignalEvents;

/**
 * 频道用户控制代理，包括角色变更、申请、管理指令以及协商通道消息等事件<br/>
 */
public class ChannelManageBroker extends BaseBroker {
	private String TAG = "ChannelManageBroker";
	// 变更成员角色
	public static final int EVENT_RoleChange = 1;
	// 申请身份操作
	public static final int EVENT_Apply = 2;
	// 管理员用户操作
	public static final int EVENT_ManageAction = 3;
	// 协商通道消息
	public static final int EVENT_ChannelAnswer = 4;

	/**
	 * Receives every outcome of this broker; it is set once in the constructor and used by both
	 * response handlers and by handleRequest.
	 */
	private SignalEvents events;

	public ChannelManageBroker(SignalEvents events) {
		this.events = events;
	}

	/**
	 * 更变用户角色
	 * 
	 * @param channel_id
	 * @param uid
	 * @param index
	 */
	public void roleChange(String channel_id, String uid, int index) {
		// channel_id goes under header 18, uid under 2 and index under 22; both response handlers
		// later read 22 back from this same request as the index they report, so the keys here and
		// there must match.
		BinRequest req = getRequest(BinRequestMethod.ChannelManage, EVENT_RoleChange);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 2, uid);
		addHeader(req, (byte) 22, index);

		FinLog.d(TAG, "request ==" + req.toString());
		// The transaction is created with this broker as its callback, so its result lands in
		// onResponseOk or onRespNotOk; when not connected, nothing is sent and no callback fires
		// at all.
		if (BinClient.getInstance().isConnected()) {
			BinClient.getInstance().createTransaction(req, this).sendRequest();
		} else
			FinLog.e(TAG, "broker init error client == null. sendRequest: EVENT_RoleChange");
	}

	/**
	 * 申请身份操作
	 * 
	 * @param channel_id
	 * @param index
	 */
	public void apply(String channel_id, int index) {
		// No uid header is added for an apply, so the response handlers only have the index to
		// report.
		BinRequest req = getRequest(BinRequestMethod.ChannelManage, EVENT_Apply);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 22, index);
		FinLog.d(TAG, "request ==" + req.toString());
		if (BinClient.getInstance().isConnected()) {
			BinClient.getInstance().createTransaction(req, this).sendRequest();
		} else
			FinLog.e(TAG, "broker init error client == null. sendRequest: EVENT_Apply");
	}

	/**
	 * 管理指令
	 * 
	 * @param channel_id
	 * @param uid
	 * @param index
	 * @param type
	 */
	public void manageAction(String channel_id, String uid, int index, int type) {
		BinRequest req = getRequest(BinRequestMethod.ChannelManage, EVENT_ManageAction);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 2, uid);
		addHeader(req, (byte) 22, index);
		// type goes under HEADER_TYPE; both response handlers read it and the uid under header 2
		// back from the request to fill onActionManaged.
		addHeader(req, BinMessage.HEADER_TYPE, type);
		FinLog.d(TAG, "request ==" + req.toString());
		if (BinClient.getInstance().isConnected()) {
			BinClient.getInstance().createTransaction(req, this).sendRequest();
		} else
			FinLog.e(TAG, "broker init error client == null. sendRequest: EVENT_ManageAction");
	}

	/**
	 * 协商通道消息响应
	 * 
	 * @param channel_id
	 * @param uid
	 * @param index
	 * @param type
	 *            操作类型，仅在 index 为 3 或 5 时发送
	 * @param status
	 */
	public void channelAnswer(String channel_id, String uid, int index, int type, int status) {
		BinRequest req = getRequest(BinRequestMethod.ChannelManage, EVENT_ChannelAnswer);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 2, uid);
		addHeader(req, (byte) 22, index);
		// type is only added when index is InviteToOpen or InviteToClose; for any other index the
		// request carries no HEADER_TYPE.
		if (index == BlinkEngine.BlinkAnswerType.InviteToOpen.getValue() || index == BlinkEngine.BlinkAnswerType.InviteToClose.getValue()) {
			addHeader(req, BinMessage.HEADER_TYPE, type);
		}
		// onResponseOk reads this status back from header 19 to decide whether to switch to
		// observer.
		addHeader(req, (byte) 19, status);
		FinLog.d(TAG, "request ==" + req.toString());
		if (BinClient.getInstance().isConnected()) {
			BinClient.getInstance().createTransaction(req, this).sendRequest();
		} else
			FinLog.e(TAG, "broker init error client == null. sendRequest: EVENT_ManageAction");
	}

	/**
	 * Called for a failed or timed-out transaction; every branch except EVENT_ChannelAnswer
	 * reports the failure through the matching SignalEvents callback.
	 */
	public void onRespNotOk(byte failedType, BinTransaction trans) {
		// 取得事件类型
		int event = getEvent(trans);
		// Stays -1 when there is no response, as after a timeout.
		byte responseStatus = -1;
		if (null != trans && null != trans.response())
			responseStatus = trans.response().getStatusCode();
		// index comes from the sent request rather than the response, so it is known even when no
		// response arrived; it stays -1 if the header is absent.
		long index = -1;
		if (null != trans && trans.request().getHeader((byte) 22) != null)
			index = (trans.request().getHeader((byte) 22).getInt64());
		// A timeout always maps to TIMEOUT; any other failure converts the response status, which
		// is -1 when no response exists.
		int errorCode = (failedType == FAILED_TYPE_TIME_OUT) ? BlinkResponseCode.TIMEOUT
				: BlinkResponseCode.getResponseCode(responseStatus);
		switch (event) {
		case EVENT_RoleChange:
			FinLog.e(TAG, "ChannelManageBroker onRespNotOk: EVENT_RoleChange     \nfailedType:  " + failedType
					+ " responseCode: " + BinResponseCode.get(responseStatus) + "  index:" + index);
			events.onRoleChanged(index, errorCode);
			break;
		case EVENT_Apply:
			FinLog.e(TAG, "ChannelManageBroker onRespNotOk:  EVENT_Apply     \nfailedType:   " + failedType
					+ " responseCode: " + BinResponseCode.get(responseStatus) + "  index:" + index);
			// An apply whose index equals GetInviteUrl reports through onGetInviteUrl with an
			// empty URL, and the return skips onApplied.
			if (index == BlinkEngine.BlinkActionType.GetInviteUrl.getValue()) {
				events.onGetInviteUrl(errorCode, "");
				return;
			}
			events.onApplied(index, errorCode);
			break;
		case EVENT_ManageAction:
			FinLog.e(TAG, "ChannelManageBrokerr onRespNotOk:  EVENT_ManageAction  \n failedType: " + failedType
					+ " responseCode: " + BinResponseCode.get(responseStatus) + "  index:" + index);
			// id and type fall back to empty and -1 when the request lacks header 2 or
			// HEADER_TYPE.
			String id = "";
			if (null != trans && trans.request().getHeader((byte) 2) != null)
				id = trans.request().getHeader((byte) 2).getString();
			long type = -1;
			if (null != trans && trans.request().getHeader(BinMessage.HEADER_TYPE) != null)
				type = (trans.request().getHeader(BinMessage.HEADER_TYPE).getInt64());
			events.onActionManaged(index, id, type, errorCode);
			break;
		// A failed channel answer is only logged; no callback is raised.
		case EVENT_ChannelAnswer:
			
			FinLog.e(TAG, "ChannelManageBrokerr onRespNotOk:  EVENT_ChannelAnswer  \n failedType: " + failedType
					+ " responseCode: " + BinResponseCode.get(responseStatus) + "  index:" + index);
			break;
		}

	}

	public void onResponseOk(BinTransaction trans, BinResponse response) {
		// 取得事件类型
		int event = getEvent(trans);
		// As in onRespNotOk, index is read from the original request and stays -1 without header
		// 22.
		long index = -1;
		if (null != trans && trans.request().getHeader((byte) 22) != null)
			index = (trans.request().getHeader((byte) 22).getInt64());
		switch (event) {
		case EVENT_RoleChange:
			FinLog.d(TAG, "EVENT_RoleChange successfully index=" + index);
			events.onRoleChanged(index, BlinkResponseCode.OK);
			break;
		case EVENT_Apply:
			FinLog.d(TAG, "EVENT_Apply successfully index=" + index);
			// Any non-null body is taken as an invite URL and reported via onGetInviteUrl, which
			// then skips onApplied; only an apply response without a body reports onApplied with
			// OK.
			BinBody body = response.getBody();
			if (null != body) {
				String inviteUrl = body.getString();
				FinLog.d(TAG, "inviteUrl = " + inviteUrl);
				events.onGetInviteUrl(BlinkResponseCode.OK, inviteUrl);
				return;
			}
			events.onApplied(index, BlinkResponseCode.OK);
			break;
		case EVENT_ManageAction:
			FinLog.d(TAG, "EVENT_ManageAction successfully index=" + index);
			String id = "";
			if (null != trans && trans.request().getHeader((byte) 2) != null)
				id = trans.request().getHeader((byte) 2).getString();
			long type = -1;
			if (null != trans && trans.request().getHeader(BinMessage.HEADER_TYPE) != null)
				type = (trans.request().getHeader(BinMessage.HEADER_TYPE).getInt64());
			events.onActionManaged(index, id, type, BlinkResponseCode.OK);
			break;
		case EVENT_ChannelAnswer:
			FinLog.d(TAG, "EVENT_ChannelAnswer successfully index=" + index);
			// status is what this client sent under header 19, not a value from the server.
			long status = -1;
			if (null != trans && trans.request().getHeader((byte) 19) != null)
				status = trans.request().getHeader((byte) 19).getInt64();

			// 同意降级时才会重新协商
			if (index == BlinkEngine.BlinkAnswerType.DegradeToObserver.getValue()
					&& status == BlinkEngine.BlinkActionType.Accept.getValue()) {
				// Renegotiation runs only for index DegradeToObserver with status Accept, and only
				// if an audio/video client exists; otherwise the success is just logged.
				if (BlinkContext.getInstance().getAudioVideoClient() != null) {
					BlinkContext.getInstance().getAudioVideoClient().changeToObserverOrNormal(true);
					FinLog.d(TAG, "同意降级，开始重新协商SDP");
				}
			}
			break;
		}
	}

	/**
	 * Handles requests pushed by the server; event values other than the four EVENT_ codes fall
	 * through every branch and do nothing. index defaults to 0 here, unlike -1 in the response
	 * handlers, and type to -1. Header 1 is read as the sender for every event, header 2 as the
	 * other user for role change and manage action.
	 */
	public void handleRequest(BinMessage message, long event) {
		long index = 0;
		if (message.getHeader((byte) 22) != null)
			index = message.getHeader((byte) 22).getInt64();
		long type = -1;
		if (message.getHeader(BinMessage.HEADER_TYPE) != null)
			type = message.getHeader(BinMessage.HEADER_TYPE).getInt64();
		if (event == EVENT_RoleChange) {
			String from = message.getHeader((byte) 1).getString();
			String managedUid = message.getHeader((byte) 2).getString();
			FinLog.d(TAG, "EVENT_RoleChange from user: " + from + "  index= " + index + " managedUid=" + managedUid);
			events.onNotifyRoleChanged(from, managedUid, index);
		} else if (event == EVENT_Apply) {
			String from = message.getHeader((byte) 1).getString();
			FinLog.d(TAG, "EVENT_Apply from user: " + from + "  index=" + index);
			events.onNotifyApplied(from, index);
		} else if (event == EVENT_ManageAction) {
			String from = message.getHeader((byte) 1).getString();
			String to = message.getHeader((byte) 2).getString();
			FinLog.d(TAG, "EVENT_ManageAction from user: " + from + "  index=" + index + " type=" + type + " to=" + to);
			events.onNotifyActionManaged(from, to, index, type);
		} else if (event == EVENT_ChannelAnswer) {
			String from = message.getHeader((byte) 1).getString();
			// serverData is optional under header -5 and stays empty when absent, while status
			// under header 19 is read directly.
			String serverData = "";
			if (message.getHeader((byte) -5) != null)
				serverData = message.getHeader((byte) -5).getString();
			long status = message.getHeader((byte) 19).getInt64();
			FinLog.d(TAG, "EVENT_ChannelAnswer from user: " + from + "  index=" + index + " type=" + type
					+ " status=" + status + " serverData=" + serverData);
			events.onNotifyChannelAnswer(from, serverData, index, type, status);
		}
	}
}
