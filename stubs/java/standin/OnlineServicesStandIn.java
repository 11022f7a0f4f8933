/*
 * Stand-in for the maker's online services (result receiver and validation, license validation,
 * license key fetch), which can't be had here: one small HTTP server on this machine, JDK only.
 * - POST receiver/<product>: stores the uploaded result package (multipart part "upfile") in the
 *   store folder and answers <response status="ok"><url/><message/></response>.
 * - GET proxycon/api/v0001/<product>/benchmarkRun?resultUuid=<id>: JSON validation answer for a
 *   stored package that names the id; 404 "not found" for any other id.
 * - messaging/<product>/activate_key_new and fetch_time_spy_key / fetch_port_royal_key: always
 *   refuse (no key is ever valid, no key is ever handed out).
 * Start: java -cp target/classes standin.OnlineServicesStandIn [port, default 8800] [store folder]
 * and run the program with -Dchoros.online.local=true.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OnlineServicesStandIn {

    private static final Pattern RESULT_ID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern RECEIVER = Pattern.compile("/receiver/[^/]+");
    private static final Pattern VALIDATION = Pattern.compile("/proxycon/api/v0001/[^/]+/benchmarkRun");
    private static final Pattern KEY_VALIDATION = Pattern.compile("/messaging/[^/]+/activate_key_new");
    private static final Pattern KEY_FETCH = Pattern.compile("/messaging/[^/]+/fetch_(time_spy|port_royal)_key");

    private final HttpServer server;
    private final Path store;
    /**
     * Result id (lower case) to the stored package that names it.
     */
    private final Map<String, Path> packagesByResultId = new ConcurrentHashMap<>();

    public OnlineServicesStandIn(int port, Path store) throws IOException {
        this.store = Files.createDirectories(store);
        try (DirectoryStream<Path> stored = Files.newDirectoryStream(store, "*.zip")) {
            for (Path path : stored) {
                index(Files.readAllBytes(path)).forEach(id -> packagesByResultId.put(id, path));
            }
        }
        // Unlike the maker's online services, this stub binds only the loopback address, so it
        // answers only programs on the same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        Path store = args.length > 1 ? Paths.get(args[1])
                : Paths.get(System.getProperty("java.io.tmpdir"), "online-services-stand-in");
        OnlineServicesStandIn standIn = new OnlineServicesStandIn(port, store);
        System.out.println("online services stand-in at http://localhost:" + standIn.getPort() + "/, results in " + store);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = readAll(exchange.getRequestBody());
            Matcher keyFetch = KEY_FETCH.matcher(path);
            if (post && RECEIVER.matcher(path).matches()) {
                receive(exchange, body);
            } else if (VALIDATION.matcher(path).matches()) {
                validate(exchange, query(exchange, "resultUuid"));
            } else if (KEY_VALIDATION.matcher(path).matches()) {
                reply(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<response status=\"ok\"><license_type></license_type>"
                        + "<remaining_activation_count>0</remaining_activation_count>"
                        + "<ui_message_code>license.validation.failed</ui_message_code>"
                        + "<activation_id></activation_id><url></url><expiration_date></expiration_date>"
                        + "<activation_status>ERROR</activation_status></response>");
            } else if (post && keyFetch.matches()) {
                reply(exchange, 200, "application/json", "{\"licenseKey\":\"\",\"licenseClass\":\""
                        + keyFetch.group(1).toUpperCase() + "\",\"status\":\"ERROR\"}");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * Stores the "upfile" part when it is a zip that names a result id.
     */
    private void receive(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] content = at < 0 ? null : filePart(body, contentType.substring(at + "boundary=".length()).trim());
        Set<String> ids = content == null ? Set.of() : index(content);
        if (ids.isEmpty()) {
            reply(exchange, 200, "application/xml",
                    "<response status=\"error\"><url></url><message>not a result package</message></response>");
            return;
        }
        Path file;
        synchronized (this) {
            file = store.resolve("result-" + (packageCount() + 1) + ".zip");
            Files.write(file, content);
        }
        ids.forEach(id -> packagesByResultId.put(id, file));
        reply(exchange, 200, "application/xml", "<response status=\"ok\"><url>" + landingUri(file)
                + "</url><message></message></response>");
    }

    private void validate(HttpExchange exchange, String resultId) throws IOException {
        Path file = resultId == null ? null : packagesByResultId.get(resultId.toLowerCase());
        if (file == null) {
            reply(exchange, 404, "text/plain", "not found");
        } else {
            reply(exchange, 200, "application/json", "{\"landingUri\":\"" + landingUri(file) + "\",\"results\":{}}");
        }
    }

    private String landingUri(Path file) {
        String name = file.getFileName().toString();
        // Unlike a landing page of the maker's services, the address given back points at this
        // stub on localhost; it is named after the stored zip without its extension, so
        // result-3.zip gives /result/result-3.
        return "http://localhost:" + getPort() + "/result/" + name.substring(0, name.length() - ".zip".length());
    }

    private long packageCount() throws IOException {
        try (DirectoryStream<Path> stored = Files.newDirectoryStream(store, "*.zip")) {
            long count = 0;
            for (Path ignored : stored) {
                count++;
            }
            return count;
        }
    }

    /**
     * The result ids named in the entries of a zip; empty when it is not a zip.
     */
    private static Set<String> index(byte[] zip) throws IOException {
        Set<String> ids = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Matcher matcher = RESULT_ID.matcher(new String(readAll(in), StandardCharsets.ISO_8859_1));
                while (matcher.find()) {
                    ids.add(matcher.group().toLowerCase());
                }
            }
        }
        return ids;
    }

    /**
     * The content of the first part of a multipart body, between its blank line and the next
     * delimiter.
     */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int first = indexOf(body, delimiter, 0);
        int start = first < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), first);
        if (start < 0) {
            return null;
        }
        start += 4;
        int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        if (end < 0) {
            return null;
        }
        byte[] content = new byte[end - start];
        System.arraycopy(body, start, content, 0, content.length);
        return content;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
