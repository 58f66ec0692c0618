package mx.ixlavan.vehicular.request;

import android.app.Activity;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import mx.ixlavan.vehicular.host.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private Request request;
    private JSONObject success;
    private JSONObject error;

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
        request = new Request(Robolectric.buildActivity(Activity.class).setup().get());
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

        error = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("Values", "{\"RequestData\":{\"user\":\"flotilla01\"}}");
        request.post("http://127.0.0.1:1/rest/units", params, listener, "UnitsResult");
        await();
        assertEquals(-2001, error.getInt("No"));
    }

    @Test
    public void getSendsParametersAndAnswersBasicAuth() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = ("{\"Echo\":{\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\",\"user\":\""
                    + exchange.getPrincipal().getUsername() + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }).setAuthenticator(new BasicAuthenticator("flota") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("rsuser") && password.equals("rspass");
            }
        });
        server.start();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("unidad", "Camioneta Norte");
            params.put("RSUser", "rsuser");
            params.put("RSPass", "rspass");
            request.get("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", null, params, listener, "Echo");
            await();
            assertNull(error);
            assertEquals("unidad=Camioneta+Norte", success.getString("query"));
            assertEquals("rsuser", success.getString("user"));
        } finally {
            server.stop(0);
        }

        success = null;
        request.get("http://127.0.0.1:1/echo", null, new HashMap<String, String>(), listener, "Echo");
        await();
        assertEquals(-2001, error.getInt("No"));
    }
}
