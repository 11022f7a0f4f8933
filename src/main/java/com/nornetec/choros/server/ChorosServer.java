/*
 * Local HTTP and WebSocket server that routes every request to an API object chosen by path.
 * start() builds the route table, binds to a system-chosen port on the loopback address and
 * records that port; serve() and the WebSocket callbacks need the table, so start() must run
 * first. HTTP requests match routes by path prefix, while WebSocket messages are decoded into
 * SocketRequest objects, matched by exact service name and handled on a thread pool. Connections
 * are registered with ChorosBroadcastService on open and removed on close, and startServer() adds
 * TLS and can open a viewer on the served page.
 */
package com.nornetec.choros.server;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.choros.apis.BaseApi;
import com.nornetec.choros.apis.BenchmarkRunApi;
import com.nornetec.choros.apis.ChopsApi;
import com.nornetec.choros.apis.ClientStateApi;
import com.nornetec.choros.apis.DevicesApi;
import com.nornetec.choros.apis.HandshakeApi;
import com.nornetec.choros.apis.LicenseApi;
import com.nornetec.choros.apis.NativeApi;
import com.nornetec.choros.apis.ProductStateApi;
import com.nornetec.choros.apis.ResultStorageApi;
import com.nornetec.choros.apis.SettingsApi;
import com.nornetec.choros.apis.StaticResourceApi;
import com.nornetec.choros.apis.StressTestApi;
import com.nornetec.choros.apis.SystemInfoApi;
import com.nornetec.choros.message.ChorosBroadcastService;
import com.nornetec.choros.model.ChorosMessage;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.LicenseUtil;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChorosServer extends NanoWebSocketServer {

  private final static Logger logger = LoggerFactory.getLogger(ChorosServer.class);
  private static final byte[] EMPTY_PAYLOAD = new byte[0];
  @Autowired
  private NativeApi nativeApi;
  @Autowired
  private StressTestApi stressTestApi;
  @Autowired
  private ResultStorageApi resultApi;
  @Autowired
  private BenchmarkRunApi benchmarkRunApi;
  @Autowired
  private ProductStateApi productStateApi;
  @Autowired
  private DevicesApi devicesApi;
  @Autowired
  private ClientStateApi clientStateApi;
  @Autowired
  private SettingsApi settingsApi;
  @Autowired
  private HandshakeApi handshakeApi;
  @Autowired
  private ChopsApi chopsApi;
  @Autowired
  private StaticResourceApi resourceApi;
  @Autowired
  private LicenseApi licenseApi;
  @Autowired
  private SystemInfoApi systemInfoApi;
  @Autowired
  private ChorosBroadcastService chorosBroadcastService;
  @Autowired
  private SystemInfoService systemInfoService;
  /**
   * Route table from path prefix to handler, null until start() fills it; ImmutableMap keeps
   * insertion order, which is the order both lookups try the prefixes in.
   */
  private ImmutableMap<String, BaseApi> fandangoRequestHandlers;

  public ChorosServer() {

    // Port 0 lets the system choose a free port when the server binds.
    super("loopback", 0);
  }

  /**
   * Maps the constructor's "loopback" host name to the loopback address, so the server listens
   * only locally; other names use the superclass lookup.
   */
  @Override
  public InetAddress getInetAddressFor(String hostname) {

    if ("loopback".equals(hostname)) {
      return InetAddress.getLoopbackAddress();
    }

    return super.getInetAddressFor(hostname);
  }

  /**
   * Starts serving HTTP by listening to a system-defined port.
   *
   * @throws IOException if the socket is in use.
   */
  @Override
  public void start() throws IOException {



    // The catch-all "/" entry is last, so every more specific prefix is tried before it and static
    // resources serve any other path beginning with a slash.
    fandangoRequestHandlers = ImmutableMap.<String, BaseApi>builder()
        .put("/v1/native", nativeApi)
        .put("/v1/result", resultApi)
        .put("/v1/run", benchmarkRunApi)
        .put("/v1/settings", settingsApi)
        .put("/v1/product-state", productStateApi)
        .put("/v1/devices", devicesApi)
        .put("/v1/client-state", clientStateApi)
        .put("/v1/chops", chopsApi)
        .put("/v1/handshake", handshakeApi)
        .put("/v1/license", licenseApi)
        .put("/v1/systeminfo", systemInfoApi)
        .put("/v1/stress-test", stressTestApi)
        .put("/", resourceApi)
        .build();

    // The argument is NanoHTTPD's socket read timeout; 0 means reads never time out.
    super.start(0);

    // The assigned port is known only after binding, so it is read back here.
    ApplicationData.setPort(getListeningPort());
  }

  /**
   * Dispatches HTTP requests to the first registered handler whose path prefix
   * matches the request URI.
   */
  @Override
  public Response serve(IHTTPSession session) {

    logger.trace("{} request on path {}", session.getMethod(), session.getUri());

    // Upgrade requests go to NanoWebSocketServer, which completes the handshake and calls
    // openWebSocket.
    if (isWebsocketRequested(session)) {
      return super.serve(session);
    }

    ImmutableMap<String, String> headers = ImmutableMap.copyOf(session.getHeaders());

    String path = session.getUri();
    // Prefix matching sends "/v1/settings/theme" to settingsApi with handlerPath "/theme", and
    // "/view.html" falls through to resourceApi with "view.html".
    for (String handlerPrefix : fandangoRequestHandlers.keySet()) {
      if (path.startsWith(handlerPrefix)) {
        String handlerPath = path.substring(handlerPrefix.length());
        BaseApi requestHandler = fandangoRequestHandlers.get(handlerPrefix);
        Response response = requestHandler.handleRequest(session, headers, handlerPath);
        // Every routed response is marked uncacheable and allowed from any origin.
        response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Access-Control-Allow-Origin", "*");

        return response;
      }
    }

    // Reached only for a URI not starting with "/", since the "/" route matches everything else.
    logger.warn("service unavailable '{}'", path);
    return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "");
  }

  /**
   * Unlike serve, the service name must equal a prefix exactly, so "/v1/settings" matches but
   * "/v1/settings/x" does not; returns null when nothing matches.
   */
  private synchronized BaseApi getRequestHandler(SocketRequest socketRequest) {

    logger.trace("searching handler for path {}{}",
        LicenseUtil.getScrambledMessage(socketRequest.getService()),
        LicenseUtil.getScrambledMessage(socketRequest.getRequest()));
    for (String handlerPrefix : fandangoRequestHandlers.keySet()) {
      if (socketRequest.getService().equals(handlerPrefix)) {
        return fandangoRequestHandlers.get(handlerPrefix);
      }
    }

    logger.error("missing handler for path {}{}",
        LicenseUtil.getScrambledMessage(socketRequest.getService()),
        LicenseUtil.getScrambledMessage(socketRequest.getRequest()));
    return null;
  }

  @Override
  protected void onPong(WebSocket webSocket, WebSocketFrame pong) {
  }

  /**
   * The cached pool creates threads as needed, so a slow handler does not hold up the thread
   * reading frames from the socket.
   */
  ExecutorService executorService = Executors.newCachedThreadPool();
  int counter = 0;
  @Override
  protected void onMessage(WebSocket webSocket, WebSocketFrame messageFrame) {

    UUID connectionId = chorosBroadcastService.getConnectionId(webSocket);
    logger.trace("received {} bytes on connection {}",
        messageFrame.getBinaryPayload().length, connectionId);

    try {
      SocketRequest socketRequest = JsonUtil.deserialize(messageFrame.getTextPayload(), SocketRequest.class);
      if (socketRequest == null) {
        // Close connection on an invalid request
        webSocket.close(WebSocketFrame.CloseCode.ProtocolError, "Invalid request", false);
        return;
      }

        // The handler runs on a pool thread, so this method returns once the task is queued and
        // the catch below covers only decoding and scheduling.
        executorService.execute(() -> {
          socketRequest.setConnectionId(connectionId);
          BaseApi requestHandler = getRequestHandler(socketRequest);
          if (requestHandler != null) {
            requestHandler.handleRequest(webSocket, socketRequest);
          } else {
            try {
              // An unknown service is answered with a BAD_REQUEST ChorosMessage serialized to
              // JSON, and the connection stays open.
              webSocket.send(JsonUtil.serializeObjectToJsonString(
                  new ChorosMessage(0L, ChorosMessageType.BAD_REQUEST, null)));
            } catch (IOException e) {
              logger.error("failed to answer on connection {}", connectionId);
            }
          }
        });

    } catch (Throwable t) {
      // Failures are logged with type and message only, and the connection stays open.
      logger.error("handle failed on connection {}, problem type: {}, message: {}",
          connectionId, t.getClass().getSimpleName(), t.getMessage());
    }
  }

  @Override
  protected void onClose(WebSocket webSocket, WebSocketFrame.CloseCode closeCode, String reason,
      boolean initiatedByRemote) {

    logger.trace("[ws] onClose code: {}, reason:{}, initiatedByRemote:{}", closeCode, reason,
        initiatedByRemote);
    chorosBroadcastService.removeWebSocket(webSocket);
  }

  @Override
  protected void onException(WebSocket webSocket, IOException e) {

    logger.trace("[ws] connection problem: {}", e);
  }

  @Override
  public WebSocket openWebSocket(IHTTPSession handshake) {

    // Each connection gets a fresh random id, which onMessage later looks up through the broadcast
    // service.
    UUID connectionId = UUID.randomUUID();

    logger.trace("web socket connected using key {}", connectionId);

    WebSocket ws = new WebSocket(this, handshake);
    chorosBroadcastService.addWebSocket(ws, connectionId);
    return ws;
  }

  /**
   * Sends an empty ping frame; an IOException whose message is "socket closed", in any case, is
   * logged briefly, any other with its stack trace.
   */
  private void safeWebSocketPing(WebSocket websocket) {
    try {
      websocket.ping(EMPTY_PAYLOAD);
    } catch (IOException e) {
      if (e.getMessage().equalsIgnoreCase("socket closed")) {
        logger.error("unable to ping, socket closed");
      } else {
        logger.error("unable to ping", e);
      }
    }
  }

  public void startServer(boolean inHostedMode) throws IOException {

    boolean secure = true;

    String protocol = secure ? "https:" : "http:";

    if (secure) {
      try {
        // TLS is set before start() so the listening socket comes from this factory, built from
        // the "/keystore.jks" keystore.
        makeSecure(NanoHTTPD.makeSSLSocketFactory("/keystore.jks", "password".toCharArray()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    start();
    // The port is read back after start() because the constructor asked for port 0.
    int randomPort = getListeningPort();

    // In hosted mode no viewer is launched; otherwise view.html is opened with a platform-specific
    // command.
    if (!inHostedMode) {
      if (Version.Platform.currentPlatform() == Version.Platform.WINDOWS_DESKTOP) {

        // On Windows desktop a fixed executable path is run in app mode on the page's URL, with
        // its own data directory and a list of flags.
        String execString = "\"C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe\" --app=" +
            protocol + "//" + getInetAddressFor("loopback").getHostAddress() + ":" + randomPort + "/view.html "
            + "--user-data-dir=c:\\chrome_data_dir "
            + "--incognito "
            + "--noerrdialogs "
            + "--disable-domain-reliability "
            + "--disable-default-apps "
            + "--disable-component-update "
            + "--disable-extensions "
            + "--disable-local-storage "
            + "--disable-prompt-on-repost "
            + "--disable-quic "
            + "--disable-sync "
            + "--ignore-certificate-errors "
            + "--disable-preconnect "
            + "--no-sandbox "
            + "--no-proxy-server "
            + "--no-first-run "
            + "--no-pings "
            + "--enable-direct-write "
            + "--renderer-process-limit=1";

        Runtime.getRuntime().exec(execString);
      } else {
        String execString = "open " + protocol + "//" + getInetAddressFor("loopback").getHostAddress()
            + ":" + randomPort + "/view.html";
        Runtime.getRuntime().exec(execString);
      }
    }

    System.err.println("Choros listening at " +
        protocol + "//" + getInetAddressFor("loopback").getHostAddress() + ":" + randomPort + "/view.html");
    logger.trace("Server listening at " +
        protocol + "//" + getInetAddressFor("loopback").getHostAddress() + ":" + randomPort + "/view.html");
  }
}
