/*
 * Plays the UI's part against the started server: one shared HTTPS client, and one websocket whose
 * listener is this object. onText joins frames into whole JSON messages and queues them in arrival
 * order. The test thread sends requests with send and consumes the queue with next, which discards
 * every message that does not match. forget clears the queue between steps.
 */
package com.nornetec.choros.server;

import com.nornetec.arielle.util.JsonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertNotNull;

/**
 * The UI's side of the started server: an HTTPS client that trusts the server's self-signed
 * keystore, and a websocket that sends SocketRequest JSON and keeps every message that arrives,
 * replies and broadcasts alike, in order.
 */
final class UiClient implements WebSocket.Listener, AutoCloseable {

    /**
     * Static, so every HTTP request and the websocket share the one SSL context that trusts the
     * server's keystore.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().sslContext(trustServer())
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Unbounded. The websocket's listener thread fills it and the test thread drains it.
     */
    private final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
    /**
     * Collects the text of a message that arrives in several frames until the last frame comes.
     */
    private final StringBuilder partial = new StringBuilder();
    private final int port;
    private final WebSocket socket;

    UiClient(int port) {
        this.port = port;
        // join blocks until the websocket is open; after 10 seconds the timeout makes it throw a
        // CompletionException.
        this.socket = HTTP.newWebSocketBuilder().buildAsync(uri("wss", "/"), this).orTimeout(10, TimeUnit.SECONDS).join();
    }

    /**
     * Builds trust only from the bundled keystore and no key managers, so the client presents no
     * certificate of its own. Any failure is rethrown as IllegalStateException.
     */
    private static SSLContext trustServer() {
        try (InputStream keystore = UiClient.class.getResourceAsStream("/keystore.jks")) {
            KeyStore trusted = KeyStore.getInstance("JKS");
            trusted.load(keystore, "password".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    URI uri(String scheme, String path) {
        return URI.create(scheme + "://127.0.0.1:" + port + path);
    }

    /**
     * Headers are given as name, value pairs, so an odd count makes the loop read past the end of
     * the array.
     */
    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri("https", path)).timeout(Duration.ofSeconds(30));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The whole request goes out as one final text frame, and the call blocks for up to 10 seconds
     * until it is sent.
     */
    void send(String service, String request, long messageId, Map<String, ?> parameters) {
        socket.sendText(JsonUtil.serializeObjectToJsonString(ImmutableMap.of("service", service, "request", request,
                "messageId", messageId, "parameters", parameters)), true).orTimeout(10, TimeUnit.SECONDS).join();
    }

    void send(String service, String request, long messageId) {
        send(service, request, messageId, ImmutableMap.of());
    }

    /**
     * The next message of this type, dropping the messages before it.
     */
    JsonNode next(String type) throws InterruptedException {
        return next(type, message -> true);
    }

    /**
     * Every message read is consumed, and non-matching ones are lost. A test that waits for two
     * types must therefore ask for them in the order they arrive. Each read waits up to 60
     * seconds, so the loop fails only when nothing arrives for that long.
     */
    JsonNode next(String type, Predicate<JsonNode> matching) throws InterruptedException {
        while (true) {
            JsonNode message = next();
            if (type.equals(message.path("type").asText()) && matching.test(message)) {
                return message;
            }
        }
    }

    JsonNode next() throws InterruptedException {
        // poll returns null when it times out, and the assertion turns that into a test failure.
        JsonNode message = received.poll(60, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        return message;
    }

    /**
     * Returns the first element whose field text equals the value, and fails with the whole array
     * in the message when none does.
     */
    static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode element : list) {
            if (value.equals(element.path(field).asText())) {
                return element;
            }
        }
        throw new AssertionError("no " + value + " in " + list);
    }

    void forget() {
        received.clear();
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            try {
                // A message that is not valid JSON throws on the listener thread, not in the test.
                received.add(JsonUtil.getCommonMapper().readTree(partial.toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            partial.setLength(0);
        }
        // The websocket delivers no further frames until more are requested.
        webSocket.request(1);
        return null;
    }

    @Override
    public void close() {
        // exceptionally swallows a failed or timed-out close, so closing an already broken socket
        // does not throw.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").orTimeout(10, TimeUnit.SECONDS).exceptionally(e -> null).join();
    }
}
