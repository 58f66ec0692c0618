/*
 * Robolectric tests of MenuMap after flotilla01 logs in: the drawer list and its filter, selecting
 * a unit, the track, the geofence dialog and logout. Each step that sends a request is followed by
 * Launcher.awaitReply(), since the replies arrive after the call returns.
 */
package mx.ixlavan.vehicular;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.ixlavan.vehicular.host.Launcher;
import mx.ixlavan.vehicular.util.SQLite;
import mx.ixlavan.vehicular.util.VarCon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuMapTest extends AppHost {

    private ListView units(MenuMap map) {
        return (ListView) map.findViewById(R.id.left_drawer);
    }

    /**
     * Taps the first row and waits for its position reply, so both idGPS and the activity's
     * selected unit are set; the track and geofence menus only act once that has happened.
     */
    private MenuMap selected() throws Exception {
        MenuMap map = menuMap();
        units(map).performItemClick(null, 0, 0);
        Launcher.awaitReply();
        return map;
    }

    @Test
    public void drawerListsUnitsAndFilters() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1432);
        // The location must be set before menuMap() starts the activity, because onCreate reads it
        // only once; the first row's distance is measured from it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MenuMap map = menuMap();
        ListView list = units(map);
        assertEquals(3, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Camioneta Norte", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(R.mipmap.movil_online, shadowOf(((ImageView) row.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Velocidad:62km/h\nDistancia:1.05km", ((TextView) row.findViewById(R.id.row_speed)).getText().toString());
        // The third unit has no position, so its row shows the speed and no distance.
        View noPosition = list.getAdapter().getView(2, null, list);
        assertEquals("Velocidad:0km/h", ((TextView) noPosition.findViewById(R.id.row_speed)).getText().toString());

        ((EditText) map.findViewById(R.id.filtro)).setText("moto");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Moto Reparto", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappedUnitShowsItsInfoWindow() throws Exception {
        MenuMap map = selected();
        // 101 is the id of the first row, which selected() tapped.
        assertEquals(101, VarCon.Variables.idGPS);
        assertEquals("Camioneta Norte", ((TextView) map.findViewById(R.id.title_popup)).getText().toString());
        assertTrue(((TextView) map.findViewById(R.id.snippet_popup)).getText().toString().contains("ESN:0-4721930\nLinea:5511112222"));
        assertTrue(map.findViewById(R.id.title_popup).isShown());
    }

    @Test
    public void trackIsStoredAndDrawnInTimeOrder() throws Exception {
        MenuMap map = selected();
        shadowOf(map).clickMenuItem(R.id.trayecto);
        Launcher.awaitReply();
        String[] puntos = new SQLite(app).sTrackPoints(101);
        assertEquals(3, puntos.length);
        // Both sides format with the default time zone, so the stored date string matches in
        // whatever zone the test runs.
        assertEquals(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(1797494100000L)), puntos[0].split("::")[0]);
        assertEquals(3, map.trayecto.getPoints().size());
        LatLng first = map.trayecto.getPoints().get(0);
        LatLng last = map.trayecto.getPoints().get(2);
        // The line keeps the stored order: the first point differs from the last, which equals the
        // unit position used as the fence centre in the next test.
        assertEquals(19.41, first.latitude, 1e-9);
        assertEquals(19.4326, last.latitude, 1e-9);
        assertEquals(-99.1332, last.longitude, 1e-9);
    }

    @Test
    public void geofenceSendsFenceAndShowsReply() throws Exception {
        MenuMap map = selected();
        shadowOf(map).clickMenuItem(R.id.geocerca);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        // The fields are taken in view order, which matches the order geocerca() adds them: name
        // first, then radius.
        for (View view : Launcher.views(dialog.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                fields.add(view);
            }
        }
        ((EditText) fields.get(0)).setText("Base");
        ((EditText) fields.get(1)).setText("500");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.awaitReply();
        assertTrue(dialogTexts().startsWith("Geocerca "));
        // The centre in the reply is the selected unit's position, 19.4326, -99.1332.
        assertTrue(dialogTexts().contains("\nBase: radio de 500 m en 19.4326, -99.1332\n"));
    }

    @Test
    public void closingSessionEndsWithRestart() throws Exception {
        MenuMap map = menuMap();
        shadowOf(map).clickMenuItem(R.id.cerrar_sesion);
        assertTrue(map.isFinishing());
        // Logout does not need a selected unit, so menuMap() alone is enough.
        assertEquals(app.getResources().getInteger(R.integer.RESULT_RESTART), shadowOf(map).getResultCode());
    }
}
