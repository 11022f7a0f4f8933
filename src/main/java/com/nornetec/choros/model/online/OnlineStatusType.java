/*
 * Two-valued status of an online call: OK or ERROR.
 */
package com.nornetec.choros.model.online;

public enum OnlineStatusType {
    OK,
    ERROR
}
