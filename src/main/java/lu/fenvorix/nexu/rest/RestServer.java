/*
 * Binds a JDK HttpServer to the loopback address and sends every path under /rest/ to handle,
 * running each exchange on a cached pool of daemon threads. handle answers CORS preflight, reads
 * the whole body, then dispatches on the exact path. Four routes run a named flow through
 * InternalAPI and answer its result as JSON, two call the tablet, and one runs the
 * challenge-response signature. Failures become statuses: a BadRequest carries its own, invalid
 * JSON gives 400, and flow or runtime failures give 500.
 */
package lu.fenvorix.nexu.rest;

import com.google.gson.JsonParseException;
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
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lu.fenvorix.nexu.ApplicationConstants;
import lu.fenvorix.nexu.DigitalSignatureInputData;
import lu.fenvorix.nexu.InternalAPI;
import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.GetCertificateRequest;
import lu.fenvorix.nexu.api.SignatureRequest;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.plugin.HttpRequest;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.applet.DigitalSignatureJob;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.tablet.Tablet;
import lu.fenvorix.nexu.view.ui.new_gui.ChallengeResponseController;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardBaseController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST API for web pages on 127.0.0.1 (JDK HttpServer). Flows answer their Execution as JSON; a
 * failing flow answers 500 with its message.
 */
public class RestServer {

    private static final Logger logger = LoggerFactory.getLogger(RestServer.class.getName());

    private final HttpServer server;

    private final InternalAPI api;

    private RestServer(HttpServer server, InternalAPI api) {
        this.server = server;
        this.api = api;
    }

    /** Starts the server on 127.0.0.1 at the configured port (0 = any free port). */
    public static RestServer start(AppConfig config) throws IOException {
        // A backlog of 0 means the system default. A configured port of 0 lets the system choose a
        // free port, which getPort then reports.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getBindingPort()), 0);
        RestServer rest = new RestServer(httpServer, new InternalAPI(ScreenManager.getInstance().getUiDisplay(), config));
        // The context matches every path starting with "/rest/", so unknown subpaths still reach
        // handle and get the 404 answer.
        httpServer.createContext("/rest/", rest::handle);
        // A cached pool creates threads as needed, so a request blocked in the challenge dialog
        // does not hold up other requests.
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "rest");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.start();
        logger.info("REST server listening on 127.0.0.1:{}", rest.getPort());
        return rest;
    }

    public int getPort() {
        // Reports the port actually bound, which differs from the configured value when that value
        // was 0.
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The try-with-resources closes the exchange on every path, including when an exception
        // escapes the inner catches.
        try (exchange) {
            // Added before any branch, so preflight answers, errors and 404s all carry the header.
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            String method = exchange.getRequestMethod();
            if ("OPTIONS".equals(method)) {
                exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
                // A length of -1 tells HttpServer that there is no response body.
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            // The body is read before routing, even for routes that ignore it. The tablet routes
            // get it twice: as this string and again as a stream through ExchangeRequest.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(method);
            try {
                switch (path) {
                case "/rest/certificates":
                    requirePost(post);
                    // The certificate and list routes accept an empty body and use a default
                    // request; the sign and card-request routes refuse an empty body with 400.
                    flow(exchange, FlowRegistry.CERTIFICATE_FLOW, request(body, GetCertificateRequest.class, true));
                    break;
                case "/rest/sign":
                    requirePost(post);
                    flow(exchange, FlowRegistry.SIGNATURE_FLOW, request(body, SignatureRequest.class, false));
                    break;
                case "/rest/cardrequest":
                    requirePost(post);
                    flow(exchange, FlowRegistry.CARD_REQUEST_FLOW, request(body, CardRequest.class, false));
                    break;
                case "/rest/listcertificates":
                    requirePost(post);
                    flow(exchange, FlowRegistry.LIST_REQUEST_FLOW, request(body, GetCertificateRequest.class, true));
                    break;
                case "/rest/tablet":
                    requireGetOrPost(method);
                    // The tablet routes answer 200 with {"success":true} or {"success":false} even
                    // when the call returns false. Only an IOException becomes a 500, through
                    // tablet.
                    tabletAnswer(exchange, tablet(() -> Tablet.callTablet(api, new ExchangeRequest(exchange, body), body)));
                    break;
                case "/rest/tabletClose":
                    requireGetOrPost(method);
                    tabletAnswer(exchange, tablet(() -> Tablet.callTabletClose(api, new ExchangeRequest(exchange, body), body)));
                    break;
                case "/rest/digitalsignature":
                    requirePost(post);
                    digitalSignature(exchange, body);
                    break;
                default:
                    send(exchange, 404, "text/plain", "No route " + path);
                }
            } catch (BadRequest e) {
                send(exchange, e.status, "text/plain", e.getMessage());
            } catch (JsonParseException e) {
                send(exchange, 400, "text/plain", "Invalid JSON: " + e.getMessage());
            } catch (NexuException e) {
                logger.error("{} failed", path, e);
                // String.valueOf turns a null message into the text "null" instead of failing
                // while the error answer is built.
                send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
            } catch (RuntimeException e) {
                logger.error("{} failed", path, e);
                // toString includes the exception class, so the caller sees, for example,
                // "java.lang.IllegalStateException: ..." rather than only the message.
                send(exchange, 500, "text/plain", e.toString());
            }
        }
    }

    private <I> void flow(HttpExchange exchange, String code, I request) throws IOException {
        // The flow result is serialized whole and sent as JSON with status 200.
        send(exchange, 200, "application/json", GsonHelper.toJson(api.execute(code, request)));
    }

    /** Parses the request; an empty body gives a default request where emptyAllowed. */
    private static <I> I request(String body, Class<I> type, boolean emptyAllowed) {
        // isBlank counts a body of only whitespace as empty. The default request comes from the
        // no-argument constructor; if that constructor is missing, the error turns into a 500
        // through NexuException.
        if (body.isBlank()) {
            if (!emptyAllowed) {
                throw new BadRequest(400, "Empty request");
            }
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new NexuException(e);
            }
        }
        return GsonHelper.fromJson(body, type);
    }

    private interface TabletCall {
        boolean call() throws IOException;
    }

    /**
     * Wraps the tablet's IOException in a NexuException, so handle answers 500 with "Tablet call
     * failed: " followed by the message.
     */
    private static boolean tablet(TabletCall call) {
        try {
            return call.call();
        } catch (IOException e) {
            throw new NexuException("Tablet call failed: " + e.getMessage(), e);
        }
    }

    private static void tabletAnswer(HttpExchange exchange, boolean success) throws IOException {
        send(exchange, 200, "application/json", "{\"success\":" + success + "}");
    }

    /**
     * With a logged-in user: asks for the OCRA challenge-response, then has the backend sign fileData
     * with certId and answers with its status and body.
     */
    private void digitalSignature(HttpExchange exchange, String body) throws IOException {
        // Authentication is checked before the body is parsed, so an unauthenticated caller gets
        // 401 even when its JSON is invalid.
        if (!UserData.getInstance().isAuthenticated()) {
            send(exchange, 401, "text/plain", "User not authenticated");
            return;
        }
        DigitalSignatureInputData input = request(body, DigitalSignatureInputData.class, false);
        String questionAndResponse = askChallengeResponse();
        // The split limit of 2 makes only the first comma a separator; for example, "Q1,R,x" gives
        // ["Q1", "R,x"]. A null from a closed dialog, or text without a comma, ends in 403.
        String[] parts = questionAndResponse == null ? new String[0] : questionAndResponse.split(",", 2);
        if (parts.length != 2) {
            send(exchange, 403, "text/plain", "Challenge-response cancelled");
            return;
        }
        // Only fileData and certId come from the caller; the question and response come from the
        // dialog.
        DigitalSignatureInputData data = new DigitalSignatureInputData(parts[0], parts[1], input.getFileData(), input.getCertId());
        HttpResponse response = new DigitalSignatureJob().signData(GsonHelper.toJson(data));
        // The backend's status code and body are passed through unchanged.
        send(exchange, response.getHttpStatus().getHttpCode(), "application/json", response.getContent());
    }

    /** Shows the challenge-response dialog on the JavaFX thread; "question,response" or null. */
    private static String askChallengeResponse() {
        // The dialog must be built and shown on the JavaFX thread. The REST thread waits in
        // task.get until the dialog closes and its result is known.
        FutureTask<String> task = new FutureTask<>(() -> {
            FXMLLoader loader = new FXMLLoader(RestServer.class.getResource("/fxml/new_gui/challenge-response.fxml"),
                    ResourceBundle.getBundle("bundles/nexu"));
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle(ApplicationConstants.OCRA_TOKEN_WINDOW_TITLE);
            dialog.getDialogPane().setStyle(SmartCardBaseController.FX_DIALOG_STYLE);
            // The stage is taken from the dialog pane's scene and styled here because initStyle
            // must be called before the stage is first shown.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.getScene().setFill(Color.TRANSPARENT);
            stage.getIcons().add(new Image("/images/NFQES_new.png"));
            stage.setAlwaysOnTop(true);
            Parent root = loader.load();
            root.setStyle(SmartCardBaseController.FX_ROOT_STYLE);
            dialog.getDialogPane().setContent(root);
            ChallengeResponseController controller = loader.getController();
            controller.setChallengeResponseDialog(dialog);
            // The stylesheet path comes from the controller's getStyle, so the dialog uses
            // whatever style that controller reports.
            root.getStylesheets().add(RestServer.class.getResource(controller.getStyle()).toExternalForm());
            return dialog.showAndWait().orElse(null);
        });
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the NexuException turns this into a 500.
            Thread.currentThread().interrupt();
            throw new NexuException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            // The dialog's own failure is unwrapped from ExecutionException, so the 500 message
            // describes the cause.
            throw new NexuException(e.getCause());
        }
    }

    private static void requirePost(boolean post) {
        if (!post) {
            throw new BadRequest(405, "Use POST");
        }
    }

    private static void requireGetOrPost(String method) {
        if (!"GET".equals(method) && !"POST".equals(method)) {
            throw new BadRequest(405, "Use GET or POST");
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String content) throws IOException {
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        // set replaces any earlier Content-Type header instead of adding a second one.
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        // An empty body is sent with length -1 (no body); otherwise the exact byte count, for
        // example 2 for "ok".
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A request refused with an HTTP status. */
    private static final class BadRequest extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * handle sends this value as the response status, for example 405 for a wrong method.
         */
        private final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The exchange seen as the program's HttpRequest: query parameters, path and body. */
    private static final class ExchangeRequest implements HttpRequest {

        private final HttpExchange exchange;

        private final String body;

        ExchangeRequest(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.body = body;
        }

        @Override
        public String getParameter(String name) {
            // The raw query is split before decoding, so an encoded '&' or '=' inside a value
            // stays part of it. For example, "a=1&b=x%26y" gives "x&y" for "b". A key without '='
            // gives "", and for a repeated key the first occurrence wins.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @Override
        public String getTarget() {
            return exchange.getRequestURI().getPath();
        }

        @Override
        public InputStream getInputStream() {
            // Builds a new stream on each call from the body already read in handle, because the
            // exchange's own request stream has been used up.
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
