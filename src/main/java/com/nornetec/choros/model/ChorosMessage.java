/*
 * Immutable envelope of id, type and payload; the payload may be null, as for a bare BAD_REQUEST
 * or PROGRESS_COMPLETED, and is stored by reference.
 */
package com.nornetec.choros.model;

import com.nornetec.choros.model.type.ChorosMessageType;

/**
 * A message to the UI: a reply carries the message id of its request, a broadcast the id it is
 * given (0 when it answers no request).
 */
public class ChorosMessage {

    private final long messageId;
    private final ChorosMessageType type;
    private final Object payload;

    public ChorosMessage(long messageId, ChorosMessageType type, Object payload) {
        this.messageId = messageId;
        this.type = type;
        this.payload = payload;
    }

    public long getMessageId() {
        return messageId;
    }

    public ChorosMessageType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
