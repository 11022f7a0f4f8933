/*
 * Both fields are fixed at construction; the holder itself neither sends on the socket nor deletes
 * the file, and leaves both to whoever receives the context.
 */
package com.nornetec.choros.model;

import fi.iki.elonen.NanoWebSocketServer;

import java.io.File;

/**
 * The socket a request came from and a temporary file to delete when the request's work is done
 * (may be null).
 */
public class ApiContext {

    private final NanoWebSocketServer.WebSocket webSocket;
    private final File tempFile;

    public ApiContext(NanoWebSocketServer.WebSocket webSocket, File tempFile) {
        this.webSocket = webSocket;
        this.tempFile = tempFile;
    }

    public NanoWebSocketServer.WebSocket getWebSocket() {
        return webSocket;
    }

    public File getTempFile() {
        return tempFile;
    }
}
