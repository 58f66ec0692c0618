/*
 * Stand-in for the fleet REST service, which can't be had here. It answers the app's six services
 * on this machine from the users, units, track points and alarms of stubs/data.json, and keeps the
 * geofences that it is sent in memory. Request body: {"RequestData": {...}}; reply:
 * {"<response name>": {"ErrorCode": n, "ErrorMessage": "...", "ResultSet": [...]}}.
 */
package mx.ixlavan.vehicular.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RestService {

    private static HttpServer server;
    private static JSONObject data;
    private static final JSONArray fences = new JSONArray();

    /** Starts the service once, at the port of hostRequest (the app's HOST_REQUEST). */
    public static synchronized void start(String hostRequest) throws IOException, JSONException {
        if (server != null) {
            return;
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(hostRequest).getPort()), 0);
        } catch (BindException alreadyServed) {
            return; // started by another class loader in this JVM
        }
        server.createContext("/rest/", RestService::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/rest/".length());
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody())).getJSONObject("RequestData");
            reply.put(responseName(service), answer(service, request));
        } catch (Exception e) {
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String responseName(String service) {
        switch (service) {
            case "session": return "SessionResult";
            case "units": return "UnitsResult";
            case "position": return "PositionResult";
            case "track": return "TrackResult";
            case "notifications": return "NotificationsResult";
            case "geofence": return "GeofenceResult";
            default: throw new IllegalArgumentException(service);
        }
    }

    private static synchronized JSONObject answer(String service, JSONObject request) throws JSONException {
        JSONObject user = find(data.getJSONArray("users"), "user", request.optString("user"));
        JSONArray units = user != null ? user.getJSONArray("units") : new JSONArray();
        JSONArray resultSet = new JSONArray();
        if (service.equals("session")) {
            JSONObject session = new JSONObject();
            if (user != null && user.getString("password").equals(request.optString("password"))) {
                session = new JSONObject(user.getJSONObject("login").toString());
                session.put("CODIGO", "00").put("MENSAJE", "Bienvenido");
            } else {
                session.put("CODIGO", "01").put("MENSAJE", "Usuario o contraseña incorrectos");
            }
            return result(resultSet.put(session));
        }
        JSONObject unit = null;
        if (request.has("idgps")) {
            unit = find(units, "ID_GPS", request.getString("idgps"));
            if (unit == null) {
                return new JSONObject().put("ErrorCode", 3).put("ErrorMessage", "La unidad no pertenece al usuario")
                        .put("ResultSet", resultSet);
            }
        }
        switch (service) {
            case "units":
                for (int i = 0; i < units.length(); i++) {
                    resultSet.put(withoutHistory(units.getJSONObject(i)));
                }
                break;
            case "position":
                resultSet.put(withoutHistory(unit));
                break;
            case "track":
                resultSet = unit.getJSONArray("track");
                break;
            case "notifications":
                for (int i = 0; i < units.length(); i++) {
                    if (unit == null || unit == units.getJSONObject(i)) {
                        JSONArray alarms = units.getJSONObject(i).getJSONArray("alarms");
                        for (int j = 0; j < alarms.length(); j++) {
                            resultSet.put(alarms.get(j));
                        }
                    }
                }
                break;
            case "geofence":
                JSONObject fence = new JSONObject().put("ID_GEOCERCA", fences.length() + 1)
                        .put("ID_GPS", unit.get("ID_GPS")).put("NOMBRE", request.getString("nombre"))
                        .put("LAT", request.get("lat")).put("LON", request.get("lon"))
                        .put("DISTANCIA", request.get("distancia"));
                fences.put(fence);
                resultSet.put(fence);
                break;
        }
        return result(resultSet);
    }

    private static JSONObject result(JSONArray resultSet) throws JSONException {
        return new JSONObject().put("ErrorCode", 0).put("ErrorMessage", "").put("ResultSet", resultSet);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).get(key).toString().equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject withoutHistory(JSONObject unit) throws JSONException {
        JSONObject copy = new JSONObject(unit.toString());
        copy.remove("track");
        copy.remove("alarms");
        return copy;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
