/*
 * Carries the outcome of an online request. The status and message are fixed at construction,
 * while the HTTP status and response body are set afterwards through setters; until then
 * httpStatus reads 0 and response reads null.
 */
package com.nornetec.choros.model.online;

public class OnlineResult {

    private final OnlineStatusType status;
    private final String message;
    private int httpStatus;
    private String response;

    public OnlineResult(OnlineStatusType status, String message) {
        this.status = status;
        this.message = message;
    }

    public OnlineStatusType getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return this.response;
    }

}
