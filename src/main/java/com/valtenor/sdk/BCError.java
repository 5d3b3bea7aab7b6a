/*
 * Holds a numeric status code, a message and an optional map of extra string details describing a
 * failed operation. The two-argument constructor leaves the map null.
 */
package com.valtenor.sdk;

import java.util.Map;

/**
 * Describes any errors that occurred while performing an operation
 */
public class BCError {

    private int mStatusCode;

    private String mMessage;

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    private Map<String, String> mUserInfo;

    public Map<String, String> getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Map<String, String> mUserInfo) {
        this.mUserInfo = mUserInfo;
    }


    public BCError(int statusCode, String message) {
        this.mStatusCode = statusCode;
        this.mMessage = message;
    }

    public BCError(int statusCode, String message, Map<String, String> userInfo) {
        this.mStatusCode = statusCode;
        this.mMessage = message;
        this.mUserInfo = userInfo;
    }

    @Override
    public String toString() {
        // For example, status 404 with message Not found gives 404: Not found. A null message
        // prints as the text null.
        return String.valueOf(mStatusCode) + ": " + mMessage;
    }
}
