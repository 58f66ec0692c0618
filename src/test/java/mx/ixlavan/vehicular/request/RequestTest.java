package mx.ixlavan.vehicular.request;

import android.app.Activity;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import mx.ixlavan.vehicular.R;
import mx.ixlavan.vehicular.host.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private Request request;
    private Activity activity;
    private HttpServer server;
    private JSONObject success;
    private JSONObject error;

    /**
     * Only the last callback is kept, so tests clear the fields before a new request, since await
     * returns as soon as either field is non-null.
     */
    private final Request.ResponseListener listener = new Request.ResponseListener() {
        @Override
        public void success(JSONObject response, JSONObject status) {
            success = response;
        }

        @Override
        public void error(JSONObject status) {
            error = status;
        }
    };

    @Before
    public void setUp() throws Exception {
        Launcher.startService();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        request = new Request(activity);
        // Port 0 lets the OS pick a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the raw, still-encoded query and the authenticated user. With wrong or missing
        // credentials the authenticator answers 401 and this handler never runs.
        server.createContext("/echo", exchange -> reply(exchange, "{\"Echo\":{\"query\":\""
                + exchange.getRequestURI().getRawQuery() + "\",\"user\":\"" + exchange.getPrincipal().getUsername() + "\"}}"))
                .setAuthenticator(new BasicAuthenticator("flota") {
                    @Override
                    public boolean checkCredentials(String user, String password) {
                        return user.equals("rsuser") && password.equals("rspass");
                    }
                });
        server.createContext("/html", exchange -> reply(exchange, "<b>Fatal error</b>: servicio no disponible"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The declared length must match the bytes written; closing the stream in
        // try-with-resources ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void await() throws InterruptedException {
        Launcher.await(() -> success != null || error != null);
    }

    @Test
    public void postErrorPaths() throws Exception {
        request.ServicioLocalizacion(new JSONObject().put("user", "flotilla02").put("idgps", 101), listener);
        await();
        assertNull(success);
        assertEquals(3, error.getInt("No"));
        assertEquals("La unidad no pertenece al usuario", error.getString("Descripcion"));

        HashMap<String, String> params = new HashMap<>();
        params.put("Values", "{\"RequestData\":{\"user\":\"flotilla01\"}}");
        String unknownService = activity.getString(R.string.HOST_REQUEST) + "/rest/otro";
        for (String url : new String[]{"http://127.0.0.1:1/rest/units", url("/html"), unknownService}) {
            error = null;
            request.post(url, params, listener, "UnitsResult");
            await();
            assertEquals(url, -2001, error.getInt("No"));
        }
    }

    @Test
    public void getSendsParametersAndAnswersBasicAuth() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("unidad", "Camioneta Norte");
        // RSUser and RSPass are expected to become basic-auth credentials, not query parameters:
        // the echoed query holds only unidad, with its space sent as '+'.
        params.put("RSUser", "rsuser");
        params.put("RSPass", "rspass");
        request.get(url("/echo"), null, params, listener, "Echo");
        await();
        assertNull(error);
        assertEquals("unidad=Camioneta+Norte", success.getString("query"));
        assertEquals("rsuser", success.getString("user"));

        for (String url : new String[]{"http://127.0.0.1:1/echo", url("/html")}) {
            // Both fields are cleared because success is still set from the first request and
            // would make await return at once.
            success = null;
            error = null;
            request.get(url, null, new HashMap<String, String>(), listener, "Echo");
            await();
            assertEquals(url, -2001, error.getInt("No"));
        }
    }
}
