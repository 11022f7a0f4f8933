/*
 * Serves files from the webroot directory over HTTP and supports a single byte range.
 * handleRequest rejects paths with a ".." segment and opens the file through getInputStream. It
 * returns either a fixed-length response or, when a range header is present, a chunked
 * PARTIAL_CONTENT response whose stream has been skipped and limited to the requested bytes. The
 * webroot sits next to the running jar or, outside a jar, in the working directory. view.html is
 * rewritten in memory with an application name built from the product and the APPLICATION license
 * type, and content types come from the file suffix.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.base.Charsets;
import com.google.common.collect.Range;
import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticResourceApi extends BaseApi {

    @Autowired
    LicenseKeyService licenseKeyService;

    @Override
    public NanoHTTPD.Response handleRequest(
            final NanoHTTPD.IHTTPSession session,
            final Map<String, String> headers,
            String path) {

        // reject any parent directory segment so requests stay inside the webroot
        if (path.startsWith("..") || Arrays.asList(path.split("[/\\\\]")).contains("..")) {
            // Rejected before any file access, with an empty 400 body.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "application/json", "");
        }

        // Each doubled slash is replaced once, so "a///b" becomes "a//b".
        path = path.replace("//", "/");

        // NanoHTTPD lowercases header names, which is why the key is lowercase.
        if (headers.containsKey("range")) {

            final String range = headers.get("range");
            // Accepts exactly one range, such as "bytes=0-99", "bytes=100-" or "bytes=-500".
            // Multiple ranges or other units fail the match and get a 400.
            final String rangeRegex = "^bytes=(\\d*)?-(\\d*)?$";
            final Pattern rangePattern = Pattern.compile(rangeRegex);
            final Matcher matcher = rangePattern.matcher(range);

            if (!matcher.matches()) {
                log.error("invalid range header '{}'", range);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                        "application/json", "");
            }

            // The resource is opened in full and positioned afterwards. Its total size is needed
            // to resolve open-ended ranges.
            final Pair<InputStream, Long> resourceStream = getInputStream(path);
            final long originalSize = resourceStream.second;
            // a missing resource has no size to resolve the range against
            final Range<Long> requestRange = (resourceStream.first == null)
                    ? Range.closed(0L, 0L)
                    : parseRange(matcher, originalSize);
            // A null stream means the resource could not be opened and gives NOT_FOUND; otherwise
            // the status is PARTIAL_CONTENT.
            NanoHTTPD.Response.Status status = (resourceStream.first == null)
                    ? NanoHTTPD.Response.Status.NOT_FOUND
                    : NanoHTTPD.Response.Status.PARTIAL_CONTENT;

            InputStream stream = resourceStream.first;

            if (status != NanoHTTPD.Response.Status.NOT_FOUND) {

                try {
                    log.trace("partial request, skipping {} bytes",
                            requestRange.lowerEndpoint());
                    // skip may move fewer bytes than asked; a short skip is only logged and the
                    // response proceeds.
                    if (requestRange.lowerEndpoint()
                            != stream.skip(requestRange.lowerEndpoint())) {
                        log.warn("surprising skip amount");
                    }

                } catch (final IOException e) {
                    log.error("failed to seek file position {}, on resource {}",
                            requestRange.lowerEndpoint(), path, e);
                }

                // Caps the stream at end - start + 1 bytes because the range is inclusive;
                // bytes=0-99 gives 100 bytes.
                if (requestRange.upperEndpoint() >= 0) {
                    log.trace("partial request, limiting read to {} bytes",
                            requestRange.upperEndpoint()
                                    + 1
                                    - requestRange.lowerEndpoint());
                    stream = ByteStreams.limit(stream,
                            requestRange.upperEndpoint()
                                    + 1
                                    - requestRange.lowerEndpoint());
                }
            }

            if (status != NanoHTTPD.Response.Status.PARTIAL_CONTENT) {
                log.warn("resource search for {} -> {}", path, status);
            }

            // Sent chunked because no length for the trimmed stream is passed to NanoHTTPD.
            final NanoHTTPD.Response response = NanoHTTPD.newChunkedResponse(status,
                    this.mimeTypeForResource(path),
                    stream);

            // Reports the resolved range and the full size. For example, bytes=-500 on a 1000-byte
            // file gives "bytes 500-999/1000", and a missing resource gives "bytes 0-0/0".
            final String contentRange = String.format(Locale.ROOT,
                    "bytes %s-%s/%s",
                    requestRange.lowerEndpoint(),
                    requestRange.upperEndpoint(),
                    originalSize);

            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("Content-Range", contentRange);
            return response;

        }

        // Without a range header, the whole resource is sent as a fixed-length response with its
        // size.
        final Pair<InputStream, Long> resourceStream = getInputStream(path);

        NanoHTTPD.Response.Status status = (resourceStream.first == null)
                ? NanoHTTPD.Response.Status.NOT_FOUND
                : NanoHTTPD.Response.Status.OK;

        if (status != NanoHTTPD.Response.Status.OK) {
            log.warn("resource search for {} -> {}", path, status);
        }

        final NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status,
                this.mimeTypeForResource(path),
                resourceStream.first,
                resourceStream.second);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }


    /**
     * Returns the opened stream paired with its byte length, or (null, 0) when reading fails.
     * handleRequest treats a null stream as not found.
     */
    private Pair<InputStream, Long> getInputStream(final String path) {

        try {

            final Path webrootPath = getWebrootPath(path);

            // the view page gets the application name filled in
            if (path.endsWith("view.html")) {

                // The page is read whole and decoded as UTF-8 so the placeholder can be replaced
                // before sending.
                byte[] bytes = Files.readAllBytes(webrootPath);
                String content = new String(bytes, Charsets.UTF_8);

                final LicenseType licenseType =
                        this.licenseKeyService.getLicenseType(LicenseClass.APPLICATION);

                // License types not listed below fall back to Basic.
                String licenseName;
                switch (licenseType) {
                    case ADVANCED:
                    case ADVANCED_ICFT:
                    case ADVANCED_ICFTP:
                        licenseName = "Advanced";
                        break;

                    case PROFESSIONAL:
                    case PROFESSIONAL_DATED:
                    case PROFESSIONAL_ALL:
                    case PROFESSIONAL_DATED_ALL:
                        licenseName = "Professional";
                        break;

                    case DEVELOPER:
                        licenseName = "Developer";
                        break;

                    default:
                        licenseName = "Basic";
                        break;
                }

                // A product named X with a PROFESSIONAL license gives "X Professional Edition".
                final String applicationName = String.format(Locale.ROOT,
                        "%s %s Edition",
                        ApplicationData.getProduct().getName(),
                        licenseName);

                // Every #APP_NAME# occurrence in the page is replaced.
                bytes = content.replaceAll("#APP_NAME#", applicationName)
                        .getBytes(Charsets.UTF_8);

                // The reported length is that of the rewritten bytes, not of the file on disk.
                return Pair.makePair(new ByteArrayInputStream(bytes), 0L + bytes.length);
            }

            // Other files are streamed from disk, with their size taken from the file system.
            return Pair.makePair(Files.newInputStream(webrootPath), Files.size(webrootPath));

        } catch (final IOException e) {
            // Any IOException, including a missing file, falls through to the null result.
            log.info("resource missing '{}' ", path);
        }

        return Pair.makePair(null, 0L);
    }

    /**
     * Resolves a request path under the webroot. The code source location is URL-decoded so
     * escapes such as %20 become real path characters.
     */
    private Path getWebrootPath(final String relativePath) {

        String currentDir;
        try {
            currentDir = URLDecoder.decode(StaticResourceApi.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .getPath(), "UTF-8");
        } catch (final Exception e) {
            // On any failure the location is treated as empty, which leads to the relative webroot
            // below.
            currentDir = "";
        }

        // when running from a jar, the webroot lies next to it
        if (currentDir.endsWith(".jar")) {

            // For a jar at /opt/app/server.jar the root becomes /opt/app/webroot.
            final String path = new File(new File(currentDir).getParent(), "webroot")
                    .getAbsolutePath();

            return Paths.get(path, relativePath);
        }

        // Outside a jar, for example with classes in a build directory, the webroot is resolved
        // against the working directory.
        return Paths.get("webroot", relativePath);
    }

    /**
     * Turns the matched groups into an inclusive [start, end] range against the resource size. An
     * empty group becomes -1 until it is filled in below.
     */
    private static Range<Long> parseRange(final Matcher matcher, final long originalSize) {

        final String from = matcher.group(1);
        final String to = matcher.group(2);

        long start = (from.length() == 0) ? -1 : Long.parseLong(from);
        long end = (to.length() == 0) ? -1 : Long.parseLong(to);

        // a missing start means the last "end" bytes, a missing end means up to the last byte
        if (start == -1) {
            // Suffix form: bytes=-500 on a 1000-byte resource gives start 500 and end 999.
            start = originalSize - end;
            end = originalSize - 1;
        }

        // Open end: bytes=100- on a 1000-byte resource gives end 999.
        if (end == -1) {
            end = originalSize - 1;
        }

        return Range.closed(start, end);
    }

    /**
     * Matches the exact lowercase suffix, so "LOGO.PNG" is served as text/plain like any unknown
     * suffix.
     */
    private String mimeTypeForResource(final String path) {

        final String suffix = getFileNameSuffix(path);

        switch (suffix) {
            case "html":
                return "text/html";

            case "css":
                return "text/css";

            case "js":
                return "application/javascript";

            case "jpg":
            case "jpeg":
                return "image/jpeg";

            case "png":
                return "image/png";

            case "svg":
                return "image/svg+xml";

            case "pdf":
                return "application/pdf";

            case "zip":
                return "application/x-zip-compressed";

            case "gz":
            case "gzip":
                return "application/x-gzip";

            case "mp4":
                return "video/mp4";

            case "webm":
                return "video/webm";

            case "ico":
                return "image/vnd.microsoft.icon";

            default:
                return "text/plain";
        }
    }

    /**
     * Returns the text after the last dot of the whole path, or "" when there is no usable dot. A
     * null name is refused with IllegalArgumentException.
     */
    public static String getFileNameSuffix(String fileName) {

        if (fileName == null) {
            throw new IllegalArgumentException("file name == null");
        }

        final int pos = fileName.lastIndexOf('.');

        // pos > 0 skips a leading dot and the upper bound skips a trailing one, so ".hidden" and
        // "file." both give "". The dot is searched in the whole path, so "dir.v2/readme" gives
        // "v2/readme".
        if (pos > 0 && pos < (fileName.length() - 1)) {
            return fileName.substring(pos + 1);
        }

        return "";
    }
}
