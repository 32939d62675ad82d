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
                                  long access, int status);

    // ==================连接情况变化
    void onConnectionStateChanged(final int connectionStatus);

    // ==================开始抓摄像头结果
    void onStartCaptureResult(int status);

    // ==================通知别人自己已加入房间
    void onUserJoined(String selfUID, String name, long memberCount,
                      long streamCount, int type) throws Exception;

    // ==================通知 有人请求 开启音视频流
    void onOfferRequest(String remoteName, long access);

    // ==================通知别人已离开房间
    void onUserLeft(String user, long access) throws Exception;

    // ==================接收Offer消息
    void onOfferReceived(String user, final SessionDescription sdp) throws Exception;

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
     * @param access 权限值
     * @param role   权限名称
     */
    void onRoleChanged(long access, int role);

    /**
     * 某人的权限发生改变回调
     */
    void onNotifyRoleChanged(String userId, String name, long role);

    /**
     * 我申请操作的通知
     *
     * @param access:权限值
     * @param error:错误描述
     */
    void onApplied(long access, int error);

    /**
     * 有人申请操作的回调通知
     *
     * @param access:操作权限
     * @param uid:请求用用户id
     */
    void onNotifyApplied(String uid, long access);

    /**
     * 我操作别人的结果
     *
     * @param access:操作权限
     * @param action:操作
     * @param error:错误描述
     */
    void onActionManaged(long access, String what, long action, int error);

    /**
     * 别人操作某人的结果
     *
     * @param action:操作
     * @param target:被操作人
     */
    void onNotifyActionManaged(String initor, String what, long action, long target);

    /**
     * 收到接听通知
     */
    void onNotifyChannelAnswer(String host, String token, long timestamp, long talk, long appid);

    /**
     * 广播更新权限
     */
    void onNotifyUpdateUserTalkType(String selfUID, long type, long baseTalkType);

    /**
     * turn talk type.
     */
    void onTurnTalkType(int type);

    /**
     * Screen-sharing notice for userID; avccess is a long like the access values passed elsewhere
     * in this interface.
     */
    void onNotifyScreenSharing(String userID, long avccess);

    /**
     * Carries only the user ID, with no access or status value.
     */
    void onNotifyCreateEWB(String userID);

}
