package lu.fenvorix.nexu.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.json.GsonHelper;

import org.junit.jupiter.api.Test;

/** Starts the launcher's REST server and calls it as a web page would. */
class RestServerTest {

    @Test
    void listCertificatesAnswersJson() throws Exception {
        System.setProperty("nexu.bindingPort", "0");
        RestServer server;
        try {
            server = RestServer.start(NexuLauncher.getConfig());
        } finally {
            System.clearProperty("nexu.bindingPort");
        }
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + server.getPort();

        HttpResponse<String> list = client.send(HttpRequest.newBuilder(URI.create(base + "/rest/listcertificates"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, list.statusCode(), list.body());
        assertEquals("application/json; charset=UTF-8", list.headers().firstValue("Content-Type").orElse(""));
        Execution<?> execution = GsonHelper.fromJson(list.body(), Execution.class);
        assertNotNull(execution.getResponse(), list.body());

        HttpResponse<String> signature = client.send(HttpRequest.newBuilder(URI.create(base + "/rest/digitalsignature"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"fileData\":\"AA==\",\"certId\":1}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, signature.statusCode());
    }
}
