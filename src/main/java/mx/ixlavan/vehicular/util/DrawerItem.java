/*
 * Holds one device record for the list and the map popup, filled once from a JSONObject. Each key
 * is read in its own try block, so a missing key only logs and leaves that field at its default
 * while the other keys still load. Text values that are empty or spell "null" are stored as null.
 * After all fields are set, the popup text is built from several of them, and the adapter later
 * attaches a view holder for row reuse.
 */
package mx.ixlavan.vehicular.util;

import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Componente que realiza mantener los registros que se pueden realizar dentro de la lista de elementos
 * que se van a generar por medio del modulo para generar la visualizaion de los datos
 * de los equipos que se tienen registrados,
 *
 *
 */
@SuppressWarnings("unused")
public class DrawerItem {
    /**
     * Each text field is either null or a non-empty value other than the word null, as read by the
     * constructor.
     */
    String title;
    String date;
    String message;
    /**
     * Status and type code that the adapter maps to an icon; it stays 0 (gray GPS) when
     * ESTATUSEQUIPO is missing.
     */
    int icon;
    String speed;
    String lat;
    String lon;
    String idGPS;
    String esn;
    /**
     * Built only in the constructor; changing message, ESN, line, location or odometer later does
     * not rebuild it.
     */
    String popup;
    String linea;
    String ubicacion;
    String idmsg;
    String odotrayecto;

    /**
     * Set by the adapter when it inflates a row, and read back through the row's tag when that row
     * is reused.
     */
    DrawerItemHolder itemHolder;

    public DrawerItem(JSONObject jsonObject) {
        try {
            // org.json returns the text "null" for a JSON null value, so that text (in any case)
            // and the empty string both become a real null here.
            setTitle(jsonObject.getString("NOMBRE").equalsIgnoreCase("null") || jsonObject.getString("NOMBRE").isEmpty() ? null : jsonObject.getString("NOMBRE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setDate(jsonObject.getString("FECHA").equalsIgnoreCase("null") || jsonObject.getString("FECHA").isEmpty() ? null : jsonObject.getString("FECHA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setMessage(jsonObject.getString("MENSAJE").equalsIgnoreCase("null") || jsonObject.getString("MENSAJE").isEmpty() ? null : jsonObject.getString("MENSAJE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // getInt throws when the key is missing or the value is not a number, which leaves
            // icon at 0.
            setIcon(jsonObject.getInt("ESTATUSEQUIPO"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setSpeed(jsonObject.getString("VELOCIDAD").equalsIgnoreCase("null") || jsonObject.getString("VELOCIDAD").isEmpty() ? null : jsonObject.getString("VELOCIDAD"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setLat(jsonObject.getString("LAT").equalsIgnoreCase("null") || jsonObject.getString("LAT").isEmpty() ? null : jsonObject.getString("LAT"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setLon(jsonObject.getString("LON").equalsIgnoreCase("null") || jsonObject.getString("LON").isEmpty() ? null : jsonObject.getString("LON"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setIdGPS(jsonObject.getString("ID_GPS").equalsIgnoreCase("null") || jsonObject.getString("ID_GPS").isEmpty() ? null : jsonObject.getString("ID_GPS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setESN(jsonObject.getString("ESN").equalsIgnoreCase("null") || jsonObject.getString("ESN").isEmpty() ? null : jsonObject.getString("ESN"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setLinea(jsonObject.getString("LINEA").equalsIgnoreCase("null") || jsonObject.getString("LINEA").isEmpty() ? null : jsonObject.getString("LINEA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setUbicacion(jsonObject.getString("UBICACION").equalsIgnoreCase("null") || jsonObject.getString("UBICACION").isEmpty() ? null : jsonObject.getString("UBICACION"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // ODOTRAYECTO may be absent, so it is checked with has first and its absence logs
            // nothing.
            if(jsonObject.has("ODOTRAYECTO")) {
                setOdotrayecto(jsonObject.getString("ODOTRAYECTO").equalsIgnoreCase("null") || jsonObject.getString("ODOTRAYECTO").isEmpty() ? null : jsonObject.getString("ODOTRAYECTO"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            setIdmsg(jsonObject.getString("IDMSG").equalsIgnoreCase("null") || jsonObject.getString("IDMSG").isEmpty() ? null : jsonObject.getString("IDMSG"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run after every setter above. Fields that are null appear as the text null, because
        // string concatenation prints null that way.
        setPopup("Mensaje:"+getMessage()+"\nESN:"+getESN()+"\nLinea:"+getLinea()+"\nUbicación:"+getUbicacion()+"\nODOMETRO TRAYECTO: "+getOdotrayecto());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getPopup() {
        return popup;
    }

    public void setPopup(String popup) {
        this.popup = popup;
    }

    public String getIdGPS() {
        return idGPS;
    }

    public void setIdGPS(String idGPS) {
        this.idGPS = idGPS;
    }

    public String getESN() {
        return esn;
    }

    public void setESN(String esn) {
        this.esn = esn;
    }

    public DrawerItemHolder getItemHolder() {
        return itemHolder;
    }

    public void setItemHolder(DrawerItemHolder itemHolder) {
        this.itemHolder = itemHolder;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public String getOdotrayecto() { return odotrayecto; }

    public void setOdotrayecto(String odotrayecto) { this.odotrayecto = odotrayecto; }

    public void setIdmsg(String idmsg) { this.idmsg = idmsg; }

    public String getIdmsg(){ return idmsg; }


    /**
     * Caches a row's child views so getView does not look them up again; position records which
     * list index the row last showed.
     */
    public static class DrawerItemHolder {
        TextView title, date, message, speed;
        ImageView icon;
        int position;
    }
}
