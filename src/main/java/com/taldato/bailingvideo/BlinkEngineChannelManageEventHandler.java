package com.taldato.bailingvideo;

import com.taldato.bailingvideo.BlinkEngine.BlinkDeviceType;

/**
 * What the app hears about channel management: roles, the host's device control, requests and
 * their answers, and the invite URL. Set with BlinkEngine.setChannelManageEventHandler; the
 * callbacks come on the main thread. Result codes are error numbers, 0 for success.
 */
public interface BlinkEngineChannelManageEventHandler {

    /** The invite URL asked for ("" on failure) and the result code. */
    void onGetInviteURL(String url, int code);

    /** Result of this host's request to upgrade an observer to a normal user. */
    void onUpgradeObserverToNormalUser(int code);

    /** Result of this host's request to degrade a normal user to an observer. */
    void onDegradeNormalUserToObserver(int code);

    /** Result of this host's request to remove a member. */
    void onRemoveUser(int code);

    /** The host asks the managed user (this user or another) to become an observer. */
    void onNotifyDegradeNormalUserToObserver(String hostUid, String managedUid);

    /** The host asks the managed observer (this user or another) to become a normal user. */
    void onNotifyUpgradeObserverToNormalUser(String hostUid, String managedUid);

    /** The host removed a member. */
    void onNotifyRemoveUser(String managedUid);

    /** An observer asks this host to become a normal user. */
    void onNotifyObserverRequestBecomeNormalUser(String fromUid);

    /** A normal user asks for the host authority. */
    void onNotifyNormalUserRequestHostAuthority(String fromUid);

    /** Result of this host's device control of a user's device. */
    void onHostControlUserDevice(String userId, BlinkDeviceType deviceType, int code);

    /** Result of this observer's request to become a normal user. */
    void onObserverRequestBecomeNormalUser(int code);

    /** Result of this user's request for the host authority. */
    void onNormalUserRequestHostAuthority(int code);

    /** The host invites the managed user to open (true) or close a device. */
    void onNotifyHostControlUserDevice(String managedUid, String hostUid, BlinkDeviceType deviceType, boolean isOpen);

    /** A user answered the host's upgrade to normal user: accepted or not. */
    void onNotifyAnswerUpgradeObserverToNormalUser(String fromUid, boolean isAccept);

    /** The host answered an observer's request to become normal: status 1 accept, 2 deny. */
    void onNotifyAnswerObserverRequestBecomeNormalUser(String notifiedUid, long status);

    /** A user answered the host's device invitation (open or close): accepted or not. */
    void onNotifyAnswerHostControlUserDevice(String fromUid, boolean isOpen, BlinkDeviceType deviceType, boolean isAccept);

    /** A user answered the host's degrade to observer: accepted or not. */
    void onNotifyAnswerDegradeNormalUserToObserver(String fromUid, boolean isAccept);
}
