/*
 * Holds one geofence's data: GPS id, name, center, destination point and a distance. It is set and
 * read through plain accessors, and only the name getter changes the stored value.
 */
package mx.ixlavan.vehicular.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Se encarga de obtener los datos de las geocercas, las cuales se encargan de declarar un area de operaciones
 *
 *
 */
@SuppressWarnings("WeakerAccess")
public class FenceData {

    private int idGps;
    private double distance;
    private LatLng center;
    private LatLng destination;

    private String nombre;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public LatLng getDestination() {
        return destination;
    }

    public void setDestination(LatLng destination) {
        this.destination = destination;
    }

    public String getNombre() {
        // Never returns null: both a null name and an empty name come back as the empty string.
        return nombre != null && !nombre.isEmpty() ? nombre : "";
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getIdGps() {
        return idGps;
    }

    public void setIdGps(int idGps) {
        this.idGps = idGps;
    }
}
