/*
 * Keeps the connected websockets, each mapped to its connection id, and sends each message as one
 * JSON string to all of them. Sockets whose send fails are dropped from the set during the
 * broadcast.
 */
package com.nornetec.choros.message;

import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.ChorosMessage;
import com.google.common.collect.ImmutableList;

import fi.iki.elonen.NanoWebSocketServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for broadcasting messages via the websockets to connected clients.
 */
@Component
public class ChorosBroadcastService {

    private static final Logger logger = LoggerFactory.getLogger(ChorosBroadcastService.class);

    /**
     * Keys are the open sockets; each value is the connection id given when the socket was added.
     */
    private Map<NanoWebSocketServer.WebSocket, UUID> webSockets = new ConcurrentHashMap<>();

    public synchronized void addWebSocket(NanoWebSocketServer.WebSocket webSocket, UUID connectionId) {
        webSockets.put(webSocket, connectionId);
    }

    public synchronized List<NanoWebSocketServer.WebSocket> getWebSockets() {
        // Returns a copy, so sendMessage can keep iterating while removeWebSocket changes the map.
        return ImmutableList.copyOf(webSockets.keySet());
    }

    public void sendMessage(ChorosMessage message) {
        String json = null;
        for (NanoWebSocketServer.WebSocket webSocket : getWebSockets()) {
            // The message is serialized once, and only if at least one socket is registered; with
            // none, nothing is serialized or logged.
            if (json == null) {
                json =  JsonUtil.serializeObjectToJsonString(message);
                logger.trace("sending message: {}", json);
            }
            try {
                webSocket.send(json);
            } catch (IOException e) {
                logger.error("failed to send message to client");
                // A socket that fails one send is removed and gets no later messages, while the
                // loop goes on with the remaining sockets.
                removeWebSocket(webSocket);
            }
        }
    }

    public synchronized void removeWebSocket(NanoWebSocketServer.WebSocket webSocket) {
        webSockets.remove(webSocket);
    }

    public UUID getConnectionId(NanoWebSocketServer.WebSocket webSocket) {
        // Returns null for a socket that was never added or has already been removed.
        return webSockets.get(webSocket);
    }
}
