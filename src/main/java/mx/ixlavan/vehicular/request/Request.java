/*
 * Sends requests to remote services with Apache HttpClient inside AsyncTasks and reports each
 * result to a ResponseListener on the UI thread. Each Servicio method wraps the caller's JSON
 * under "RequestData", serialises it as the "Values" parameter and fills a URL pattern from string
 * resources. It then hands these to post, which shows the shared progress dialog, runs
 * executeHTTPPost in the background and maps the reply's responseTag object to success or error.
 * get follows the same route through executeHttpGet and dismisses that dialog when it finishes.
 * The context and the error object are static, so every instance shares the context most recently
 * passed to a constructor and the most recently built error.
 */
package mx.ixlavan.vehicular.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mx.ixlavan.vehicular.R;
import mx.ixlavan.vehicular.util.Util;
import mx.ixlavan.vehicular.util.VarCon;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase encargada de establecer la conexión de la aplicación vehicular con los servicios remotos
 */
public class Request {
    /**
     * Shared by all requests: each post dismisses any showing dialog and replaces it with a new
     * one, get dismisses it when it finishes, and the dismiss listener sets it back to null.
     */
    public static ProgressDialog dialog;

    private DefaultHttpClient client;
    /**
     * Timeout in milliseconds, read from the rs_timeOut string resource and applied to both
     * connecting and reading.
     */
    private int timeOut;
    /**
     * Static, so building a new Request replaces the context for every instance and for tasks
     * already running.
     */
    private static Context context;
    /**
     * Each failure path assigns a fresh JSONObject here before filling it, so an object already
     * given to a listener is not changed by later failures.
     */
    private static JSONObject error;

    public Request(Context context) {
        Request.context = context;
        // Integer.parseInt throws NumberFormatException if the resource is not a whole number, and
        // construction then stops before the default error is built.
        timeOut = Integer.parseInt(Request.context.getResources().getString(R.string.rs_timeOut));

        // Default error, passed to the listener when context is null. It uses the keys Error and
        // Descripcion, while the failure paths in post use No and Descripcion.
        error = new JSONObject();
        try {
            error.put("Error", -1000);
            error.put("Descripcion", "Error al ejecutar la conexión del dispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the parameters on every call: a user agent made from the app's versionName and the
     * device fields in VarCon.Variables, the timeouts, and UTF-8 content. They only take effect
     * when the client is first created; after that, the client keeps its original parameters and
     * the new ones are discarded.
     */
    private void initialize() {
        HttpParams httpParameters = new BasicHttpParams();
        String versionName;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e){
            // If the package cannot be found, the user agent reports version 1.0 instead of
            // failing.
            versionName = "1.0";
            e.printStackTrace();
        }
        httpParameters.setParameter("http.useragent","TVCSATAPP ["+versionName+"] Android ["+ VarCon.Variables.deviceVersion+"] SZ: TM:"+VarCon.Variables.brandName+" MD:"+VarCon.Variables.deviceModel+" NT:");
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

        if (client == null) {
            client = new DefaultHttpClient(httpParameters);
        }
    }

    /**
     * Example: RequestData {"a":1} becomes the single parameter Values={"RequestData":{"a":1}},
     * which executeHTTPPost sends as the JSON body. SERVICE_SESSION is a format pattern filled
     * with HOST_REQUEST, and RESPONSE_SESSION names the reply object that post reads.
     */
    public void ServicioSession(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        // The listener receives the shared default error. The method does not return here, so the
        // post line that follows still runs.
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_SESSION), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_SESSION));
    }

    /**
     * Same wrapping as ServicioSession, with SERVICE_EQUIPOS as the URL pattern and
     * RESPONSE_EQUIOPOS as the reply tag.
     */
    public void ServicioEquipos(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_EQUIPOS), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_EQUIOPOS));
    }

    /**
     * Same wrapping as ServicioSession, with the SERVICE_TRAYECTO URL and the RESPONSE_TRAYECTOS
     * reply tag.
     */
    public void ServicioTrayecto(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_TRAYECTO), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_TRAYECTOS));
    }

    /**
     * Same wrapping as ServicioSession, with the SERVICE_NOTIFICATIONS URL and the
     * RESPONSE_NOTIFICATIONS reply tag.
     */
    public void ServicioNotificaciones(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_NOTIFICATIONS), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_NOTIFICATIONS));
    }

    /**
     * Same wrapping as ServicioSession, with the SERVICE_POSITION URL and the RESPONSE_POSITION
     * reply tag.
     */
    public void ServicioLocalizacion(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_POSITION), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_POSITION));
    }

    /**
     * Same wrapping as ServicioSession, with the SERVICE_CREATE_GEOFENCE URL and the
     * RESPONSE_CREATE_GEOFENCE reply tag.
     */
    public void ServicioGeoCerca(JSONObject RequestData, ResponseListener listener) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("RequestData", RequestData);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Values", String.valueOf(json));
        if (context == null) {
            listener.error(error);
        }
        post(String.format(context.getResources().getString(R.string.SERVICE_CREATE_GEOFENCE), context.getResources().getString(R.string.HOST_REQUEST)), params, listener, context.getResources().getString(R.string.RESPONSE_CREATE_GEOFENCE));
    }

    /**
     * Runs executeHTTPPost off the UI thread and, on the UI thread, calls exactly one listener
     * method. It calls none if responseListener is null. responseTag is the key of the reply
     * object that holds ErrorCode, ErrorMessage and ResultSet.
     */
    public void post(final String URL, final Map<String, String> params, final ResponseListener responseListener, final String responseTag) {
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            // Records the exception caught in doInBackground. onPostExecute reads it to choose
            // between parsing the reply and reporting the failure.
            Exception error = null;

            @Override
            protected void onPreExecute() {
                // Any dialog left by an earlier request is closed first, so only one spinner is on
                // screen.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                dialog = new ProgressDialog(context);
                dialog.setMessage("Cargando...");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Clearing the static field on every dismiss lets later null checks know that no
                // dialog is showing.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Request.dialog = null;
                    }
                });

                // Not cancelable, so the user cannot close the spinner with back while the request
                // runs.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected JSONObject doInBackground(Void... parameters) {
                // Stays null when an exception is caught, and error then holds that exception.
                JSONObject output = null;
                try {
                    output = executeHTTPPost(URL, params);
                } catch (ClientProtocolException e) {
                    error = e;
                    e.printStackTrace();
                } catch (ParseException e) {
                    error = e;
                    e.printStackTrace();
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                } catch (JSONException e) {
                    error = e;
                    e.printStackTrace();
                }
                return output;
            }

            @Override
            protected void onPostExecute(JSONObject output) {
                super.onPostExecute(output);

                if (responseListener != null) {
                    if (error == null) {
                        JSONObject data = new JSONObject();
                        try {
                            // String.valueOf on a null object gives "null", and a JSONObject never
                            // prints as "", so the null check decides this branch in practice. A
                            // null output leads to error -1001.
                            if (!String.valueOf(output).equals("") && output != null) {
                                // Example: {"TAG":{"ErrorCode":3,"ErrorMessage":"x"}} with
                                // responseTag TAG gives error with No 3 and Descripcion x. A
                                // missing TAG or ErrorCode throws and ends in the -2001 catch.
                                if (output.getJSONObject(responseTag).getInt("ErrorCode") != 0) {
                                    Request.error = new JSONObject();
                                    try {
                                        Request.error.put("No", output.getJSONObject(responseTag).getInt("ErrorCode"));
                                        Request.error.put("Descripcion", output.getJSONObject(responseTag).getString("ErrorMessage"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    responseListener.error(Request.error);
                                } else {
                                    // Example:
                                    // {"TAG":{"ErrorCode":0,"ErrorMessage":"ok","ResultSet":[…]}}
                                    // gives success with {"Response":[…]} and an error object of
                                    // No 0 and Descripcion ok.
                                    data.put("Response", output.getJSONObject(responseTag).getJSONArray("ResultSet"));
                                    JSONObject error = new JSONObject();
                                    error.put("No", Integer.parseInt(output.getJSONObject(responseTag).getString("ErrorCode")));
                                    error.put("Descripcion", output.getJSONObject(responseTag).getString("ErrorMessage"));
                                    responseListener.success(data, error);
                                }
                            } else {
                                Request.error = new JSONObject();
                                try {
                                    Request.error.put("No", -1001);
                                    Request.error.put("Descripcion", "No hay respuesta");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                responseListener.error(Request.error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without the responseTag object or its ResultSet gives -2001 too.
                            Request.error = new JSONObject();
                            try {
                                Request.error.put("No", -2001);
                                Request.error.put("Descripcion", e.getMessage());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            responseListener.error(Request.error);
                        }
                    } else {
                        // A connection, protocol or parse exception from the background step is
                        // reported as -2001 with that exception's message.
                        Request.error = new JSONObject();
                        try {
                            Request.error.put("No", -2001);
                            Request.error.put("Descripcion", this.error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        responseListener.error(Request.error);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Synchronized on the instance, so concurrent calls on one Request run one at a time. The
     * "Values" entry becomes the JSON body, the keys WSUsuario, WSPassword, JSONUbicacion and
     * JSONPaseMedico are dropped, and every other entry is appended as &key=value. Example:
     * {"Texto":"a b","Id":"5"} appends &Texto=a+b and &Id=5, in HashMap order.
     */
    public final synchronized JSONObject executeHTTPPost(String url, Map<String, String> params) throws ClientProtocolException, IOException, ParseException, JSONException {
        StringEntity se = null;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Spaces are removed and case is ignored only for the skip test. The appended name
            // still uses the original key.
            String clave = entry.getKey().replaceAll(" ", "");

            if (    !clave.equalsIgnoreCase("WSUsuario") &&
                    !clave.equalsIgnoreCase("WSPassword") &&
                    !clave.equalsIgnoreCase("JSONUbicacion") &&
                    !clave.equalsIgnoreCase("Values") &&
                    !clave.equalsIgnoreCase("JSONPaseMedico")) {

                // Only a key spelled exactly Texto is URL-encoded, and other values are appended
                // as given. The separator is always & even when the URL has no '?'.
                if (entry.getKey().equals("Texto")) {
                    String texto = URLEncoder.encode(entry.getValue(), "UTF-8");
                    url += "&" + entry.getKey() + "=" + texto;
                } else {
                    url += "&" + entry.getKey() + "=" + entry.getValue();
                }
            } else {
                if (clave.equalsIgnoreCase("Values")) {
                    se = new StringEntity(entry.getValue(), "UTF-8");
                    se.setContentType("application/json;charset=UTF-8");
                    // The content-encoding header is set to the same JSON content-type value.
                    se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                }
            }
        }
        HttpPost post = new HttpPost(url);
        if (se != null) {
            post.setEntity(se);
        }
        // Must run before client is used, because client is created lazily there.
        initialize();
        HttpResponse response = client.execute(post);
        // EntityUtils reads the whole body into one string, using the response's charset when it
        // declares one.
        String rsp =  EntityUtils.toString(response.getEntity());
        // Si la respuesta trae HTML antes del JSON, se descarta lo previo a la primera llave
        if(String.valueOf(rsp).contains("<b>")){
            // Only a body containing <b> is trimmed. Other text before the JSON, or a body with no
            // '{', still makes the parser throw JSONException.
            rsp = rsp.substring(Math.max(0, rsp.indexOf("{")));
            // Example: "<b>Warning</b>{\"a\":1}" becomes "{\"a\":1}". Math.max turns a missing '{'
            // (-1) into 0, so the whole string is kept.
            return new JSONObject(rsp);
        }else{
            return new JSONObject(rsp);
        }

    }

    /**
     * Unlike post, it shows no dialog but dismisses the shared one when it finishes. An empty
     * responseTag passes the whole reply to success, and success's second argument is the reply's
     * "Error" object, or null when there is none.
     */
    public void get(final String URL, final HashMap<String, String> headersMap, final HashMap<String, String> params, final ResponseListener responseListener, final String responseTag) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            Exception error = null;

            @Override
            protected String doInBackground(Void... parameters) {
                String output = null;
                try {
                    output = executeHttpGet(URL, headersMap, params);
                } catch (ClientProtocolException e) {
                    error = e;
                    e.printStackTrace();
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                }
                return output;
            }

            @Override
            protected void onPostExecute(String output) {
                super.onPostExecute(output);
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                if (responseListener != null) {
                    if (error == null) {

                        JSONObject response_data = null;
                        try {
                            // executeHttpGet never returns null and appends a separator after each
                            // line, so only an empty body reaches the -1001 branch.
                            if (!String.valueOf(output).equals("") && output != null) {
                                if (!responseTag.equals("")) {
                                    response_data = new JSONObject(output).getJSONObject(responseTag);
                                } else {
                                    response_data = new JSONObject(output);
                                }
                                // success is called even when the reply carries an Error object,
                                // so the listener must check that argument itself.
                                JSONObject error = (response_data.has("Error") ? response_data.getJSONObject("Error") : null);
                                responseListener.success(response_data, error);

                            } else {
                                Request.error = new JSONObject();
                                try {
                                    // This path uses the key Error, while the other failure paths
                                    // use No.
                                    Request.error.put("Error", -1001);
                                    Request.error.put("Descripcion", "No hay respuesta");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                responseListener.error(Request.error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not JSON or lacks responseTag gives -2001 too.
                            Request.error = new JSONObject();
                            try {
                                Request.error.put("No", -2001);
                                Request.error.put("Descripcion", e.getMessage());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            responseListener.error(Request.error);
                        }
                    } else {
                        Request.error = new JSONObject();
                        try {
                            // -2001 marks an exception while connecting or reading, as in post.
                            Request.error.put("No", -2001);
                            Request.error.put("Descripcion", this.error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        responseListener.error(Request.error);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Builds url?key=value&… from params, with each value URL-encoded. RSUser and RSPass are taken
     * out for basic credentials instead. Example: {"a":"x y","RSUser":"u"} gives url?a=x+y and
     * user u. If only RSUser and RSPass are present, the result is the bare url.
     */
    public final synchronized String executeHttpGet(String url, HashMap<String, String> headers, HashMap<String, String> params) throws IOException {
        StringBuffer buffer = new StringBuffer(url);
        String usuario = "";
        String contrasena = "";
        if (params != null) {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            if (entries.size() > 0) {
                buffer.append('?');
                for (Map.Entry<String, String> entry : entries) {
                    if (!entry.getKey().equals("RSUser") && !entry.getKey().equals("RSPass")) {
                        buffer.append(entry.getKey());
                        buffer.append('=');
                        buffer.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        buffer.append('&');
                    } else {
                        // Las credenciales no viajan en la URL, se usan para la autenticación
                        if (entry.getKey().equals("RSUser")) {
                            usuario = entry.getValue();
                        } else if (entry.getKey().equals("RSPass")) {
                            contrasena = entry.getValue();
                        }
                    }
                }
                // Drops the last character, which is the trailing '&' or, when every entry was a
                // credential, the lone '?'.
                url = buffer.substring(0, buffer.length() - 1);
            }
        }
        StringBuffer builder = new StringBuffer();
        initialize();
        // Absent credentials become empty strings. They are set on the shared client for every
        // call, scoped to the host Util.hostUrl takes from the URL, on any port.
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(usuario, contrasena);
        client.getCredentialsProvider().setCredentials(new AuthScope(Util.hostUrl(url), AuthScope.ANY_PORT), credentials);
        HttpGet httpGet = new HttpGet(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpGet.setHeader(entry.getKey(), entry.getValue());
            }
        }
        HttpResponse response = client.execute(httpGet);
        // InputStreamReader without a charset decodes with the platform default. Each line is
        // joined with line.separator, so a one-line body "x" returns "x" followed by one
        // separator.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String separator = System.getProperty("line.separator");
        String temporal;
        while ((temporal = reader.readLine()) != null) {
            builder.append(temporal);
            builder.append(separator);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * success runs for ErrorCode 0 in post or for any parsed reply in get. error runs for nonzero
     * codes, empty bodies, unreadable replies and exceptions.
     */
    public static abstract class ResponseListener {
        /**
         * In post, response is {"Response": ResultSet} and error holds No 0 and ErrorMessage. In
         * get, response is the tagged or whole reply and error is its Error object or null.
         */
        public abstract void success(JSONObject response, JSONObject error);

        /**
         * Receives an object with No (or Error) and Descripcion describing why the request failed.
         */
        public abstract void error(JSONObject error);
    }
}
