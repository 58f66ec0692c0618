/*
 * Checks two helpers under Robolectric. displayMessage must send a broadcast with the message
 * action and the text as an extra. isNetworkOnline must report offline with no mobile network and
 * Wi-Fi disconnected, and online once Wi-Fi connects.
 */
package mx.ixlavan.vehicular.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void displayMessageBroadcastsIt() {
        CommonUtilities.displayMessage(app, "Exceso de velocidad");
        // The shadow records broadcasts sent from app; index 0 is this test's first one, since
        // Robolectric gives each test a fresh application.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, sent.getAction());
        assertEquals("Exceso de velocidad", sent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }

    @Test
    public void isNetworkOnlineReadsMobileThenWifi() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null mobile entry checks that isNetworkOnline copes with a device that has no mobile
        // network before it looks at Wi-Fi.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(CommonUtilities.isNetworkOnline(app));

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(CommonUtilities.isNetworkOnline(app));
    }
}
