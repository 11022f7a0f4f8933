/*
 * Drives BaseApi through a small subclass that registers path patterns, and a socket that parses
 * each JSON message sent to it. send wraps a request path in a socket request with message id 42,
 * lets a new EchoApi handle it and expects exactly one reply. Socket handlers answer with the path
 * parameters as the payload, and the HTTP handler is reached only through the session overload of
 * handleRequest.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.server.SocketRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dispatch rules of BaseApi: a request reaches the handler whose pattern matches its whole path,
 * with text parts as strings and integer parts as numbers; anything else is a bad request.
 */
public class BaseApiDispatchTest {

    /**
     * A session whose every method returns null; it is needed only to construct sockets and make
     * HTTP calls.
     */
    private static final NanoHTTPD.IHTTPSession SESSION = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(
            BaseApiDispatchTest.class.getClassLoader(), new Class<?>[] {NanoHTTPD.IHTTPSession.class},
            (proxy, method, args) -> null);

    /** A socket that keeps what is sent to it. */
    private static class RecordingSocket extends NanoWebSocketServer.WebSocket {
        final List<JsonNode> sent = new ArrayList<>();

        RecordingSocket() {
            super(null, SESSION);
        }

        @Override
        public void send(String payload) {
            try {
                sent.add(JsonUtil.getCommonMapper().readTree(payload));
            } catch (Exception e) {
                // A payload that is not JSON fails the test at once.
                throw new AssertionError(e);
            }
        }
    }

    private static class EchoApi extends BaseApi {
        EchoApi() {
            // "/" and the two parameter patterns are socket handlers; "/load" takes a path map and
            // a session and is the only HTTP handler, so each kind of request sees only its own
            // patterns.
            addApi(this::echo, "/");
            addApi(this::echo, "/{licenseClass:text}/{licenseKey:text}/unregister");
            addApi(this::echo, "/{resultId:integer}/graph");
            addApi(this::load, "/load");
        }

        void echo(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
            jsonResult(socket, request.getMessageId(), ChorosMessageType.SETTINGS, pathParams);
        }

        NanoHTTPD.Response load(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
            return jsonResult(ChorosMessageType.OPEN_RESULT, 0, pathParams);
        }
    }

    private static JsonNode send(String request) {
        SocketRequest socketRequest = JsonUtil.deserialize(
                "{\"service\":\"/v1/test\",\"request\":\"" + request + "\",\"messageId\":42}", SocketRequest.class);
        RecordingSocket socket = new RecordingSocket();
        new EchoApi().handleRequest(socket, socketRequest);
        // Exactly one reply per request, whether it matched or was rejected.
        assertEquals(1, socket.sent.size());
        return socket.sent.get(0);
    }

    @Test(timeout = 10000)
    public void matchingRequestsReachTheirHandlerWithTypedPathParameters() {
        JsonNode reply = send("/CLASS-A/KEY-1/unregister");
        assertEquals("SETTINGS", reply.get("type").asText());
        assertEquals(42, reply.get("messageId").asLong());
        assertEquals("CLASS-A", reply.get("payload").get("licenseClass").asText());
        assertEquals("KEY-1", reply.get("payload").get("licenseKey").asText());

        JsonNode graph = send("/7/graph").get("payload").get("resultId");
        assertTrue(graph.isInt());
        assertEquals(7, graph.asInt());

        // The root pattern has no parameters, so its payload is an empty object.
        assertEquals(0, send("/").get("payload").size());
    }

    @Test(timeout = 10000)
    public void requestsNoPatternMatchesWhollyAreBadRequests() {
        // "abc" is not an integer, "/7/graph/more" and "/a/b/c/unregister" have extra segments,
        // "/status" matches no pattern, the empty string does not match "/", and "/load" is
        // registered only for HTTP.
        for (String request : new String[] {"/abc/graph", "/7/graph/more", "/a/b/c/unregister", "/status", "",
                "/load"}) {
            JsonNode reply = send(request);
            assertEquals(request, "BAD_REQUEST", reply.get("type").asText());
            // A rejected request is answered with message id 0, not with the request's 42.
            assertEquals(request, 0, reply.get("messageId").asLong());
        }
    }

    @Test(timeout = 10000)
    public void httpRequestsUseOnlyTheHttpHandlers() {
        EchoApi api = new EchoApi();
        NanoHTTPD.Response loaded = api.handleRequest(SESSION, ImmutableMap.of(), "/load");
        assertEquals(NanoHTTPD.Response.Status.OK, loaded.getStatus());
        assertEquals("application/json", loaded.getMimeType());

        assertEquals(NanoHTTPD.Response.Status.BAD_REQUEST,
                api.handleRequest(SESSION, ImmutableMap.of(), "/").getStatus());
        // The HTTP path must match wholly too, so a segment after "/load" is rejected.
        assertEquals(NanoHTTPD.Response.Status.BAD_REQUEST,
                api.handleRequest(SESSION, ImmutableMap.of(), "/load/more").getStatus());
    }
}
