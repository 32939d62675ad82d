/*
 * Mutable record of one user's id, name, talk type and screen-sharing status, filled by the
 * constructor and changed through setters.
 */
package com.taldato.bailingvideo.engine.binstack.util;

public class UserState {
    private int screenSharingStatus;// 共享状态
    private String userID;// 用户id
    private long talkType;// 语音状态
    private String userName;// 用户name

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getScreenSharingStatus() {
        return screenSharingStatus;
    }

    public void setScreenSharingStatus(int screenSharingStatus) {
        this.screenSharingStatus = screenSharingStatus;
    }

    public long getTalkType() {
        return talkType;
    }

    public void setTalkType(long talkType) {
        this.talkType = talkType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Arguments come as id, name, talk type, then sharing status, an order unlike the field
     * declarations, so check positions when calling.
     */
    public UserState(String userID, String userName, long talkType,
                     int screenSharingStatus) {
        this.userID = userID;
        this.talkType = talkType;
        this.screenSharingStatus = screenSharingStatus;
        this.userName = userName;
    }
}
