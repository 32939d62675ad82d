package com.taldato.bailingvideo.engine.signal;

import com.taldato.bailingvideo.BlinkEngine;
import com.blink.IceCandidate;
import com.blink.SessionDescription;

/**
 * Blink信令回调API
 */
public interface SignalEvents {
    // ==================通知有用户的视频已创建
    void onNotifyUserVideoCreated(String userId, String name, BlinkEngine.UserType userType,
                                  long talkType, int screenSharingStatus);

    // ==================连接情况变化
    void onConnectionStateChanged(final int state);

    // ==================开始抓摄像头结果
    void onStartCaptureResult(int code);

    // ==================通知别人自己已加入房间
    void onUserJoined(String userId, String name, long userType,
                      long talkType, int screenSharingStatus) throws Exception;

    // ==================通知 有人请求 开启音视频流
    void onOfferRequest(String userId, long talkType);

    // ==================通知别人已离开房间
    void onUserLeft(String userId, long userType) throws Exception;

    // ==================接收Offer消息
    void onOfferReceived(String userID, final SessionDescription sdp) throws Exception;

    // ==================接收远程SDP消息
    void onRemoteDescription(String userID, final SessionDescription sdp) throws Exception;

    // ==================接收远程Candidate消息
    void onRemoteIceCandidate(String userID, final IceCandidate candidate) throws Exception;

    // ==================接收被移除的Candidate消息
    void onRemoteIceCandidatesRemoved(String userID, final IceCandidate[] candidates) throws Exception;

    // ==================底层通道被关闭
    void onChannelClose() throws Exception;

    /**
     * Several callbacks above declare throws Exception; this one and those below do not, so
     * implementations must handle their own errors.
     */
    void onChannelError(String description);
    /**
     * 邀请链接获取
     */
    void onGetInviteUrl(int errorCode, String url);

    // ----------------------------------------------------
    // ------------                           -------------
    // ------------    房间操作全部回调API     -------------
    // ------------                           -------------
    // ----------------------------------------------------

    /**
     * 我的权限改变消息
     *
     * @param action    操作
     * @param errorCode 错误码
     */
    void onRoleChanged(long action, int errorCode);

    /**
     * 某人的权限发生改变回调
     */
    void onNotifyRoleChanged(String hostUid, String managedUid, long action);

    /**
     * 我申请操作的通知
     *
     * @param action:操作
     * @param errorCode:错误码
     */
    void onApplied(long action, int errorCode);

    /**
     * 有人申请操作的回调通知
     *
     * @param fromUid:请求用用户id
     * @param action:操作
     */
    void onNotifyApplied(String fromUid, long action);

    /**
     * 我操作别人的结果
     *
     * @param action:操作
     * @param uid:被操作人
     * @param type:设备类型
     * @param errorCode:错误码
     */
    void onActionManaged(long action, String uid, long type, int errorCode);

    /**
     * 别人操作某人的结果
     *
     * @param hostUid:操作人
     * @param managedUid:被操作人
     * @param action:操作
     * @param type:设备类型
     */
    void onNotifyActionManaged(String hostUid, String managedUid, long action, long type);

    /**
     * 收到接听通知
     */
    void onNotifyChannelAnswer(String fromUid, String notifiedUid, long action, long type, long status);

    /**
     * 广播更新权限
     */
    void onNotifyUpdateUserTalkType(String userID, long action, long talkType);

    /**
     * turn talk type.
     */
    void onTurnTalkType(int code);

    /**
     * Screen-sharing notice for userID; action is a long like the action values passed elsewhere
     * in this interface.
     */
    void onNotifyScreenSharing(String userID, long action);

    /**
     * Carries only the user ID, with no access or status value.
     */
    void onNotifyCreateEWB(String userID);

}
