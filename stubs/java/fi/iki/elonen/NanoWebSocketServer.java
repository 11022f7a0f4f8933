// Stand-in: a thin adapter that gives the served nanohttpd-websocket 2.3.1 NanoWSD the shape the
// server code was written against (a hostname translated before binding, a one-argument
// makeSecure, the unqualified Status name, server-level websocket callbacks and a concrete nested
// WebSocket that hands its events to them).
package fi.iki.elonen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

public abstract class NanoWebSocketServer extends NanoWSD {

    /**
     * Response statuses named without the Response prefix.
     */
    protected interface Status {
        Response.Status BAD_REQUEST = Response.Status.BAD_REQUEST;
    }

    public NanoWebSocketServer(String hostname, int port) {
        super(bindAddressFor(hostname), port);
    }

    /**
     * "loopback" is no host name the resolver knows; it names the loopback address.
     */
    private static String bindAddressFor(String hostname) {
        return "loopback".equals(hostname) ? InetAddress.getLoopbackAddress().getHostAddress() : hostname;
    }

    public InetAddress getInetAddressFor(String hostname) {
        try {
            return InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Enables every protocol the factory supports.
     */
    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory) {
        makeSecure(sslServerSocketFactory, null);
    }

    @Override
    protected abstract WebSocket openWebSocket(IHTTPSession handshake);

    protected abstract void onMessage(WebSocket webSocket, WebSocketFrame messageFrame);

    protected abstract void onPong(WebSocket webSocket, WebSocketFrame pong);

    protected abstract void onClose(WebSocket webSocket, WebSocketFrame.CloseCode closeCode, String reason,
            boolean initiatedByRemote);

    protected abstract void onException(WebSocket webSocket, IOException e);

    /**
     * A connection whose events go to the server that opened it.
     */
    public static class WebSocket extends NanoWSD.WebSocket {

        private final NanoWebSocketServer server;

        public WebSocket(NanoWebSocketServer server, IHTTPSession handshake) {
            super(handshake);
            this.server = server;
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            server.onClose(this, code, reason, initiatedByRemote);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            server.onMessage(this, message);
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
            server.onPong(this, pong);
        }

        @Override
        protected void onException(IOException exception) {
            server.onException(this, exception);
        }
    }
}
