/*
 * Runs RestApiManager against a JDK HttpServer on a free loopback port. The server answers /array
 * with a JSON array and /raw with plain text, and any other path with a JSON object echoing the
 * request's method, raw query, Content-Type and body. The echo shows how each HTTP verb encodes
 * the parameters, and the three kinds of reply show what type is delivered. Each result is caught
 * by preResultReceived in the one-slot received array, and send pumps the main looper until that
 * slot fills.
 */
package com.ixsario.gomdroid;

import com.ixsario.gomdroid.utils.rest.RestApiManager;
import com.ixsario.gomdroid.utils.rest.RestResultReceiver;
import com.ixsario.gomdroid.utils.rest.ResultReceiver;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RestApiManagerTest extends GomTestBase {
    private HttpServer server;
    private String root;
    private final Object[] received = new Object[1];
    /**
     * The value has a space, so the encoding shows in the echo.
     */
    private final List<NameValuePair> params = Collections.singletonList(new BasicNameValuePair("a", "1 2"));

    /** Answers /array with an array, /raw with plain text, else an object describing the request. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back when root is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/array") ? "[1,2]" : path.equals("/raw") ? "plain" : new JSONObjectOf()
                    .with("method", exchange.getRequestMethod())
                    .with("query", exchange.getRequestURI().getRawQuery())
                    .with("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                    .with("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * org.json's put removes a key given null, so a missing query or header becomes "" and still
     * shows in the echo. The checked JSONException is rethrown unchecked so that it can leave the
     * handler.
     */
    private static class JSONObjectOf extends JSONObject {
        JSONObjectOf with(String name, Object value) {
            try {
                put(name, value == null ? "" : value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    private ResultReceiver<Object> receiver() {
        // Cleared before each request so the wait cannot pass on the previous response.
        received[0] = null;
        return new ResultReceiver<Object>() {
            public void preResultReceived(Object result) { received[0] = result; }
            public void onResultReceived(Object result) { }
        };
    }

    private Object send(Consumer<RestApiManager> method, RestApiManager manager) throws InterruptedException {
        method.accept(manager);
        waitFor("the response", () -> received[0] != null);
        return received[0];
    }

    @Test
    public void eachMethodDeliversTheParsedResponse() throws Exception {
        JSONObject get = (JSONObject) send(RestApiManager::get, new RestApiManager(root + "/echo", receiver(), params));
        assertEquals("GET", get.getString("method"));
        // GET puts the parameters in the query with the space as '+', and each pair is followed by
        // '&'.
        assertEquals("a=1+2&", get.getString("query"));

        JSONObject post = (JSONObject) send(RestApiManager::post, new RestApiManager(root + "/echo", receiver(), params));
        // POST sends them as a JSON object inside a form field named details, yet labels the body
        // application/json.
        assertEquals("details={\"a\":\"1 2\"}", post.getString("body"));
        assertEquals("application/json", post.getString("type"));

        JSONObject put = (JSONObject) send(RestApiManager::put, new RestApiManager(root + "/echo", receiver(), params));
        assertEquals("PUT", put.getString("method"));
        // PUT sends them form-encoded in the body, with no trailing '&'.
        assertEquals("a=1+2", put.getString("body"));

        // DELETE is sent without parameters, and the [1,2] reply comes back as a JSONArray.
        JSONArray delete = (JSONArray) send(RestApiManager::delete, new RestApiManager(root + "/array", receiver()));
        assertEquals(2, delete.length());

        // A reply that is not JSON is delivered as the raw String.
        assertEquals("plain", send(RestApiManager::get, new RestApiManager(root + "/raw", receiver())));
    }

    @Test
    public void aRefusedConnectionReachesOnError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that was just free and now has
        // no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        new RestApiManager("http://127.0.0.1:" + closedPort + "/x", new RestResultReceiver<Object>() {
            public void onResultReceived(Object result) { }
            public void onError(Exception ex) { received[0] = ex; }
            // Should the request get through anyway, the slot holds a "delivered" string, and the
            // assertion message shows it.
            public void preResultReceived(Object result) { received[0] = "delivered " + result; }
        }, params).get();
        waitFor("the error", () -> received[0] != null);
        // onError receives the ConnectException itself, not a wrapper.
        assertTrue(String.valueOf(received[0]), received[0] instanceof java.net.ConnectException);
    }
}
