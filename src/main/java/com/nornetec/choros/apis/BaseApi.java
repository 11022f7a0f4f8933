/*
 * Holds each service's route tables, dispatches websocket and HTTP requests over them, and
 * supplies reply helpers. Every reply is a ChorosMessage serialized to JSON: direct replies go to
 * the requesting socket or come back as an HTTP response, and broadcasts go to the injected
 * ChorosBroadcastService. That service is field-injected after construction, so subclass
 * constructors may register routes but must not broadcast. Websocket and HTTP routes live in
 * separate lists, so a path can have a handler in one and not the other.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.message.ChorosBroadcastService;
import com.nornetec.choros.model.ChorosMessage;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.server.SocketRequest;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A service the server hands the requests under its prefix to. Subclasses register websocket and
 * HTTP handlers for path patterns such as /status, /{testName:text} or /{resultId:integer}/graph;
 * a request goes to the first handler registered whose pattern matches the whole path, with the
 * named parts in its PathParamMap (text as String, integer as Integer). A request that no pattern
 * matches gets a bad request.
 */
public abstract class BaseApi {

    /**
     * Named after BaseApi rather than the subclass, which is why the dispatch warnings add
     * getClass().getSimpleName() themselves.
     */
    protected static final Logger log = LoggerFactory.getLogger(BaseApi.class);

    /**
     * A placeholder's name and type are word characters only, so {id:integer} is a parameter while
     * {my-id:integer} stays quoted literal text.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+):(\\w+)\\}");

    @FunctionalInterface
    public interface WsHandler {
        void handle(NanoWebSocketServer.WebSocket socket, SocketRequest request,
                PathParamMap<String, Object> pathParams);
    }

    @FunctionalInterface
    public interface HttpHandler {
        NanoHTTPD.Response handle(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session);
    }

    public static class PathParamMap<K, V> extends HashMap<K, V> {

        /**
         * Unchecked cast: a missing name gives null, and a name bound as text throws
         * ClassCastException.
         */
        public Integer integer(String name) {
            return (Integer) get(name);
        }
    }

    // Filled while the subclass is built: some subclasses register in their constructors.
    private final List<Route<WsHandler>> wsRoutes = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so dispatch can iterate while another thread registers without
     * ConcurrentModificationException; insertion order is the match order.
     */
    private final List<Route<HttpHandler>> httpRoutes = new CopyOnWriteArrayList<>();

    @Autowired
    private ChorosBroadcastService broadcastService;

    /**
     * A duplicate pattern leaves the later handler unreachable because the first match wins; an
     * unknown placeholder type throws IllegalArgumentException here, at registration.
     */
    protected void addApi(WsHandler handler, String pathPattern) {
        wsRoutes.add(new Route<>(pathPattern, handler));
    }

    protected void addApi(HttpHandler handler, String pathPattern) {
        httpRoutes.add(new Route<>(pathPattern, handler));
    }

    public void handleRequest(NanoWebSocketServer.WebSocket socket, SocketRequest request) {
        for (Route<WsHandler> route : wsRoutes) {
            // Route.match treats a null string as empty, so a null request can only reach a route
            // whose pattern is empty.
            final PathParamMap<String, Object> pathParams = route.match(request.getRequest());
            if (pathParams != null) {
                route.handler.handle(socket, request, pathParams);
                return;
            }
        }
        log.warn("no websocket handler in {} for the request", getClass().getSimpleName());
        // The bad-request reply carries message id 0, not the id of the request.
        badRequest(socket);
    }

    public NanoHTTPD.Response handleRequest(NanoHTTPD.IHTTPSession session, Map<String, String> headers,
            String path) {
        for (Route<HttpHandler> route : httpRoutes) {
            final PathParamMap<String, Object> pathParams = route.match(path);
            if (pathParams != null) {
                return route.handler.handle(pathParams, session);
            }
        }
        log.warn("no HTTP handler in {} for '{}'", getClass().getSimpleName(), path);
        // Status 400 with a BAD_REQUEST ChorosMessage body, id 0 and a null payload.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json",
                toJson(0L, ChorosMessageType.BAD_REQUEST, null));
    }

    protected void jsonResult(NanoWebSocketServer.WebSocket socket, long messageId, ChorosMessageType type,
            Object payload) {
        // A failed send is only logged, so callers never see the IOException and the client gets
        // no reply.
        try {
            socket.send(toJson(messageId, type, payload));
        } catch (IOException e) {
            log.error("failed to send {} to client", type, e);
        }
    }

    protected void jsonResult(NanoWebSocketServer.WebSocket socket, long messageId, ChorosMessageType type) {
        jsonResult(socket, messageId, type, null);
    }

    /**
     * The parameter order here is type, messageId, payload, unlike the socket overloads; the
     * status is always 200.
     */
    protected NanoHTTPD.Response jsonResult(ChorosMessageType type, long messageId, Object payload) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
                toJson(messageId, type, payload));
    }

    protected NanoHTTPD.Response noContent() {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, "application/json", "");
    }

    protected void badRequest(NanoWebSocketServer.WebSocket socket) {
        jsonResult(socket, 0L, ChorosMessageType.BAD_REQUEST);
    }

    protected void broadcastJsonResult(long messageId, ChorosMessageType type, Object payload) {
        broadcastService.sendMessage(new ChorosMessage(messageId, type, payload));
    }

    protected void broadcastJsonResult(ChorosMessageType type, Object payload) {
        broadcastJsonResult(0L, type, payload);
    }

    protected void broadcastJsonResult(ChorosMessageType type) {
        broadcastJsonResult(0L, type, null);
    }

    /**
     * ImmutableMap.of rejects null values, so a null errorKey throws NullPointerException after
     * logging and before anything is broadcast.
     */
    protected void broadcastError(String errorKey) {
        log.error("error {}", errorKey);
        broadcastJsonResult(ChorosMessageType.ERROR, ImmutableMap.of("error", errorKey));
    }

    protected void broadcastError(String errorKey, String detail) {
        // A null detail must take the key-only form, since ImmutableMap.of would throw on it.
        if (detail == null) {
            broadcastError(errorKey);
            return;
        }
        log.error("error {}: {}", errorKey, detail);
        broadcastJsonResult(ChorosMessageType.ERROR, ImmutableMap.of("error", errorKey, "detail", detail));
    }

    protected void broadcastError(String errorKey, Exception e) {
        log.error("error {}", errorKey, e);
        // String.valueOf gives the exception's toString, e.g. "java.io.IOException: disk full", or
        // "null" for a null exception.
        broadcastJsonResult(ChorosMessageType.ERROR, ImmutableMap.of("error", errorKey, "detail", String.valueOf(e)));
    }

    protected void broadcastProgress(String message, String mode) {
        // Both values must be non-null for ImmutableMap.of.
        broadcastJsonResult(ChorosMessageType.PROGRESS, ImmutableMap.of("message", message, "mode", mode));
    }

    protected void broadcastProgressCompleted() {
        broadcastJsonResult(ChorosMessageType.PROGRESS_COMPLETED);
    }

    /**
     * The parts of a value joined with the separator (taken literally); none for no value.
     */
    protected String[] array(Object value, String separator) {
        if (value == null) {
            return new String[0];
        }
        // Empty parts are dropped, e.g. "a,,b," split on "," gives [a, b]; an empty separator
        // makes Splitter.on throw.
        return Splitter.on(separator).omitEmptyStrings().splitToList(value.toString()).toArray(new String[0]);
    }

    private static String toJson(long messageId, ChorosMessageType type, Object payload) {
        return JsonUtil.serializeObjectToJsonString(new ChorosMessage(messageId, type, payload));
    }

    /**
     * The names and integers lists run in parallel in placeholder order: entry i describes capture
     * group i + 1.
     */
    private static final class Route<H> {

        private final Pattern pattern;
        private final ImmutableList<String> names;
        private final ImmutableList<Boolean> integers;
        private final H handler;

        Route(String pathPattern, H handler) {
            final StringBuilder regex = new StringBuilder();
            final List<String> names = new ArrayList<>();
            final List<Boolean> integers = new ArrayList<>();
            final Matcher parameter = PARAMETER.matcher(pathPattern);
            int literalStart = 0;
            while (parameter.find()) {
                // Quoting makes characters such as '.' or '?' in the literal text match only
                // themselves.
                regex.append(Pattern.quote(pathPattern.substring(literalStart, parameter.start())));
                switch (parameter.group(2)) {
                    case "text":
                        // One or more characters up to the next slash, so a text part never spans
                        // segments and is never empty.
                        regex.append("([^/]+)");
                        integers.add(false);
                        break;
                    case "integer":
                        // Digits only, so a sign or a negative number never matches.
                        regex.append("(\\d+)");
                        integers.add(true);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown parameter type in " + pathPattern);
                }
                names.add(parameter.group(1));
                literalStart = parameter.end();
            }
            regex.append(Pattern.quote(pathPattern.substring(literalStart)));
            this.pattern = Pattern.compile(regex.toString());
            this.names = ImmutableList.copyOf(names);
            this.integers = ImmutableList.copyOf(integers);
            this.handler = handler;
        }

        /**
         * The named parts of the path, or null when the path does not match.
         */
        PathParamMap<String, Object> match(String path) {
            // matches needs the whole path, so /status matches neither /status/x nor /status/ with
            // a trailing slash.
            final Matcher matcher = pattern.matcher(path == null ? "" : path);
            if (!matcher.matches()) {
                return null;
            }
            final PathParamMap<String, Object> pathParams = new PathParamMap<>();
            for (int i = 0; i < names.size(); i++) {
                // Quoted literals add no capture groups, so group i + 1 is placeholder i.
                final String value = matcher.group(i + 1);
                if (integers.get(i)) {
                    try {
                        // A digit run above Integer.MAX_VALUE, e.g. 3000000000, throws; the path
                        // then counts as no match and dispatch tries the next route.
                        pathParams.put(names.get(i), Integer.valueOf(value));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    pathParams.put(names.get(i), value);
                }
            }
            return pathParams;
        }
    }
}
