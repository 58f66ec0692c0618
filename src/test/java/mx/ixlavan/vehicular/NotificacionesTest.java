/*
 * Robolectric tests of the Notificaciones screen as opened from the MenuMap menu: the full alarm
 * list, one unit's alarms and back to all of them, and an empty reply.
 */
package mx.ixlavan.vehicular;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mx.ixlavan.vehicular.fragments.notifications.ListItem;
import mx.ixlavan.vehicular.host.Launcher;
import mx.ixlavan.vehicular.util.VarCon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificacionesTest extends AppHost {

    /**
     * Clicking the menu item only records the started intent; open() then builds the screen from
     * that intent and waits for its reply.
     */
    private Notificaciones open(MenuMap map) throws Exception {
        shadowOf(map).clickMenuItem(R.id.notificaciones);
        return open(map, Notificaciones.class);
    }

    private ListView list(Notificaciones screen) {
        return (ListView) screen.findViewById(R.id.listNotifications);
    }

    @Test
    public void listsAllAlarmsOfTheUser() throws Exception {
        ListView list = list(open(menuMap()));
        assertEquals(3, list.getAdapter().getCount());
        ListItem first = (ListItem) list.getAdapter().getItem(0);
        assertEquals("Exceso de velocidad", first.getTitle());
        assertEquals("Camioneta Norte a 112 km/h", first.getMessage());
        assertEquals("2026-12-17 07:58", first.getDate());
    }

    @Test
    public void unitAlarmsThroughDialogThenContextMenuSwitches() throws Exception {
        MenuMap map = menuMap();
        ((ListView) map.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        Launcher.awaitReply();
        Notificaciones screen = open(map);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launcher.awaitReply();
        ListView list = list(screen);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Batería baja", ((ListItem) list.getAdapter().getItem(0)).getTitle());

        // A long press on the list opens a menu whose first entry, Todas, reloads all three
        // alarms.
        list.performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Todas", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Launcher.awaitReply();
        assertEquals(3, list(screen).getAdapter().getCount());
    }

    @Test
    public void emptyReplyShowsError() throws Exception {
        Notificaciones screen = open(open(loginFromStart("flotilla02", "clave02"), MenuMap.class));
        // No unit was tapped, so idGPS is still 0; the reply is the -1004 error shown in a dialog,
        // and the list never gets an adapter.
        assertEquals(0, VarCon.Variables.idGPS);
        assertEquals("Error -1004\nSe ha obtenido una respuesta, pero no hay informac\u00f3n que procesar\nAceptar\n", dialogTexts());
        assertEquals(null, list(screen).getAdapter());
    }
}
