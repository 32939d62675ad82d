/*
 * Maps the byte status of a server response onto the app's small set of error numbers, which the
 * event handler callbacks receive as result codes. TIMEOUT is never returned here.
 */
package com.taldato.bailingvideo;

import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;

/**
 * The app's error numbers for the server's response statuses: 0 OK, 1 bad request or any other
 * failure, 3 refused, 4 not found, 5 server error. (2 is a timeout, which the engine reports
 * itself: no status comes with it.)
 */
public class BlinkResponseCode {
    public static final int OK = 0;
    public static final int ERROR = 1;
    public static final int TIMEOUT = 2;
    public static final int FORBIDDEN = 3;
    public static final int NOT_FOUND = 4;
    public static final int SERVER_ERROR = 5;

    /**
     * The error number of a response status; unknown statuses, including -1 (no response), give
     * ERROR.
     */
    public static int getResponseCode(byte status) {
        switch (status) {
            case BinResponseCode.OK:
                return OK;
            case BinResponseCode.FORBIDDEN:
                return FORBIDDEN;
            case BinResponseCode.NOT_FOUND:
                return NOT_FOUND;
            case BinResponseCode.SERVER_ERROR:
                return SERVER_ERROR;
            case BinResponseCode.BAD_REQUEST:
            // BAD_REQUEST shares the default branch, so a bad request and every unlisted status,
            // such as -1, both come out as ERROR (1).
            default:
                return ERROR;
        }
    }
}
