/*
 * Models one request frame read from the UI websocket: Jackson fills service, request, message id
 * and parameters from the JSON text, the server then stamps the connection id, and handlers read
 * and edit the parameter map.
 */
package com.nornetec.choros.server;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A websocket text frame from the UI: the service (such as /v1/license), the request inside it
 * (such as /status), the message id the replies carry, and the request parameters. The parameters
 * stay mutable; handlers add and replace entries.
 */
public class SocketRequest {

    private String service;
    private String request;
    private long messageId;
    /**
     * Starts as an empty mutable map, so for a frame without parameters a lookup returns null
     * instead of failing.
     */
    private Map<String, Object> parameters = new HashMap<>();
    private UUID connectionId;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Accepts a JSON boolean or its text; an absent parameter gives the default.
     */
    public boolean getBooleanParameter(String name, boolean defaultValue) {
        final Object value = parameters.get(name);
        if (value == null) {
            return defaultValue;
        }
        // Text goes through Boolean.parseBoolean, so "TRUE" gives true while "yes" or the number 1
        // give false; a value that is present never falls back to the default.
        return (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    /**
     * Set by the server from the socket the request came on, never from the frame.
     */
    @JsonIgnore
    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }
}
