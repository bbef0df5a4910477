/*
 * Exercises the launcher's REST server over real HTTP, as a browser page would call it. The
 * @BeforeAll starts a backend and then the server on a free port, and post() aims every request at
 * that port. One test reads the certificate list as JSON and expects a signature request to be
 * refused while no user is logged in. The other test logs in and sends a signature request without
 * waiting for it. It then answers the challenge-response dialog on the FX thread with key events,
 * and expects the pending request to finish with a signature.
 */
package lu.fenvorix.nexu.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.startFx;
import static lu.fenvorix.nexu.FxTestSupport.waitFor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.login.TestBackend;
import lu.fenvorix.nexu.login.UserData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** Starts the launcher's REST server and calls it as a web page would. */
class RestServerTest {

    /**
     * Shared by both tests; the second asks it for the correct challenge response of the test
     * user.
     */
    static BackendServer backend;
    static RestServer server;
    final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        backend = TestBackend.start();
        // Port 0 lets the operating system pick a free port, which the tests read back through
        // server.getPort(); the property is cleared in finally, even if start throws, so it does
        // not leak into other tests in the same JVM.
        System.setProperty("nexu.bindingPort", "0");
        try {
            server = RestServer.start(NexuLauncher.getConfig());
        } finally {
            System.clearProperty("nexu.bindingPort");
        }
    }

    /**
     * Targets the loopback address on the port the server actually bound; an empty body is sent to
     * routes that take no input.
     */
    HttpRequest post(String route, String body) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + route))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    @Test
    void listCertificatesAnswersJson() throws Exception {
        HttpResponse<String> list = client.send(post("/rest/listcertificates", ""), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, list.statusCode(), list.body());
        // The whole header is compared, so the charset suffix is part of what the server must
        // send.
        assertEquals("application/json; charset=UTF-8", list.headers().firstValue("Content-Type").orElse(""));
        // A parsed Execution with a non-null response shows the body has the expected shape, not
        // only a 200 status.
        Execution<?> execution = GsonHelper.fromJson(list.body(), Execution.class);
        assertNotNull(execution.getResponse(), list.body());

        HttpResponse<String> signature = client.send(post("/rest/digitalsignature", "{\"fileData\":\"AA==\",\"certId\":1}"),
                HttpResponse.BodyHandlers.ofString());
        // No login is active here: the other test clears the user data in its finally block, so
        // signing is refused with 401 whichever test runs first.
        assertEquals(401, signature.statusCode());
    }

    /** The challenge-response dialog takes the response typed again after the first digits were deleted. */
    @Test
    void digitalSignatureWithTheChallengeResponseDialog() throws Exception {
        // The login must come before the request, or the server answers 401 as in the other test.
        TestBackend.login();
        startFx();
        try {
            // Sent asynchronously because the server only answers after the dialog is completed; a
            // blocking send would leave no thread free to answer it.
            CompletableFuture<HttpResponse<String>> signed = client.sendAsync(post("/rest/digitalsignature",
                    "{\"fileData\":\"ZmlsZQ==\",\"certId\":102}"), HttpResponse.BodyHandlers.ofString());
            // Polls all showing windows until one contains the question label, giving up after the
            // waitFor limit of 30.
            Node dialog = waitFor(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().lookup("#ocraQuestionLabel")).filter(n -> n != null).findFirst().orElse(null), 30);
            // Spaces shown in the label are removed so the question matches the form ocraFor
            // expects.
            String question = fx(() -> ((Labeled) dialog).getText().replace(" ", ""));
            Node response = dialog.getScene().lookup(".text-field");
            // Wrong digits go in first, so the test proves that deleting them and typing again is
            // accepted.
            type(response, "123456");
            // all digits selected and deleted, then the right response
            key(response, KeyCode.A, true);
            key(response, KeyCode.DELETE, false);
            // The backend computes the correct response for the test user and the displayed
            // question.
            type(response, backend.ocraFor(TestBackend.USER, question));
            key(response, KeyCode.ENTER, false);

            // Only now does the signature request complete; 30 seconds bounds the wait if the
            // dialog never accepts the answer.
            HttpResponse<String> answer = signed.get(30, TimeUnit.SECONDS);
            assertEquals(200, answer.statusCode(), answer.body());
            assertTrue(answer.body().contains("\"signature\""), answer.body());
        } finally {
            // Logging out in finally keeps a failed run from leaving a login behind for the 401
            // check.
            UserData.getInstance().clearData();
        }
    }

    /**
     * Fires one KEY_TYPED event per character, each in its own fx call on the FX thread; the null
     * return only satisfies the callable passed to fx.
     */
    static void type(Node field, String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            fx(() -> {
                Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(digit), "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
        }
    }

    /**
     * Fires a single KEY_PRESSED with no KEY_RELEASED; shortcut is passed as the controlDown flag,
     * so A with it becomes the select-all shortcut on platforms where Control is the shortcut key.
     */
    static void key(Node field, KeyCode code, boolean shortcut) throws Exception {
        fx(() -> {
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, false, false));
            return null;
        });
    }
}
