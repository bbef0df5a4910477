/*
 * Opens a new HttpURLConnection for each call and returns the body and status as an HttpResponse.
 * The two token variants add a "Bearer" Authorization header and a JSON or plain-text content
 * type; sendNoHeaderRequest adds neither. All three go through send. send appends the query,
 * writes a body only for POST, and reads the answer from the error stream when the status is 400
 * or higher. It maps the code through HttpStatus.getHttpStatusFromCode and turns IOExceptions and
 * runtime exceptions into status ERROR.
 */
package lu.fenvorix.nexu.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTTP requests to the backend and to the program's own REST server. Never answers null: an
 * I/O failure gives status ERROR with the failure as content.
 */
public class HttpSender {

    private static final Logger logger = LoggerFactory.getLogger(HttpSender.class.getName());

    private static final int CONNECT_TIMEOUT_MS = 15000;

    /**
     * Reading may wait two minutes, eight times as long as the connect limit.
     */
    private static final int READ_TIMEOUT_MS = 120000;

    /** JSON request with a Bearer token. */
    public HttpResponse sendRequestWithTokenAuthentication(String url, RequestMethod method, String body, String token, String query) {
        return sendRequestWithTokenAuthentication(url, method, body, token, query, false);
    }

    /** Request with a Bearer token; the body is plain text when plainText, else JSON. */
    public HttpResponse sendRequestWithTokenAuthentication(String url, RequestMethod method, String body, String token, String query,
            boolean plainText) {
        // The token is put after "Bearer " exactly as given. plainText only changes the
        // Content-Type header; the body is UTF-8 either way.
        return send(url, method, body, query, "Bearer " + token,
                plainText ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
    }

    /** Request without authorization or content-type header. */
    public HttpResponse sendNoHeaderRequest(String url, RequestMethod method, String body, String query) {
        // Passing null for both headers makes send skip setting them.
        return send(url, method, body, query, null, null);
    }

    private HttpResponse send(String url, RequestMethod method, String body, String query, String authorization, String contentType) {
        String target = url;
        if (query != null && !query.isEmpty()) {
            target += (url.contains("?") ? "&" : "?") + query;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // A GET with output would be turned into a POST by HttpURLConnection.
            if (method == RequestMethod.POST) {
                // A null body is sent as a zero-length POST.
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // With a fixed length, the body is streamed with that Content-Length instead of
                // being buffered first.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx answers, so the error stream is read for
            // those. It can be null, which leaves the content empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String content = "";
            if (in != null) {
                try (InputStream stream = in) {
                    content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            logger.debug("{} {} -> {}", method, target, code);
            return new HttpResponse(content, HttpStatus.getHttpStatusFromCode(code));
        } catch (IOException | RuntimeException e) {
            logger.error("{} {} failed: {}", method, target, e.toString());
            // The content becomes the exception's toString, for example
            // "java.net.ConnectException: Connection refused".
            return new HttpResponse(e.toString(), HttpStatus.ERROR);
        }
    }
}
