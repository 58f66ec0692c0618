/*
 * Robolectric tests of StartLogin from the splash screen to MenuMap: input checks, the push token,
 * the saved session and automatic login, handling of a MenuMap result, and permission requests.
 * Most tests go through AppHost helpers that grant permissions, deliver the token and type
 * credentials, then wait for the service reply. A null Request.dialog is used as the sign that no
 * request was started.
 */
package mx.ixlavan.vehicular;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import mx.ixlavan.vehicular.host.Launcher;
import mx.ixlavan.vehicular.request.Request;
import mx.ixlavan.vehicular.util.SQLite;
import mx.ixlavan.vehicular.util.VarCon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartLoginTest extends AppHost {

    /**
     * Returns the same default preferences that Util writes to.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void splashShowsVersionThenLogin() {
        StartLogin activity = Robolectric.buildActivity(StartLogin.class).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertNull(activity.findViewById(R.id.login_user));

        // Advancing the main looper by exactly SPLASH_DISPLAY_LENGTH ms runs the delayed switch
        // from the splash to the login layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.SPLASH_DISPLAY_LENGTH)));
        assertNotNull(activity.findViewById(R.id.login_user));
    }

    @Test
    public void loginChecksSendNoRequest() throws Exception {
        // An empty user and the three-character password fail together, so both messages appear in
        // one dialog and nothing is sent.
        StartLogin activity = loginFromStart("", "abc");
        assertTrue(dialogTexts().contains("Debe introducir el usuario."));
        assertTrue(dialogTexts().contains("La contraseña no tiene la longitud correcta."));
        assertNull(Request.dialog);

        // With valid input but no push token, login stops at the no-connection notice before any
        // request.
        VarCon.Variables.GCMKey = "";
        login(activity, "flotilla01", "clave01");
        assertEquals("Imformación...\nNo hay conexión de Datos\nAceptar\n", dialogTexts());
        assertNull(Request.dialog);
    }

    @Test
    public void loginKeepsSessionAndOpensMenuMap() throws Exception {
        Launcher.grantPermissions();
        // On start, an older stored token is replaced by the current Firebase token, both in
        // preferences and in GCMKey.
        preferences().edit().putString("GCMToken", "token-anterior").commit();
        StartLogin activity = Launcher.startLogin();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, preferences().getString("GCMToken", null));
        assertEquals(token, VarCon.Variables.GCMKey);
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.endsWith("news"));

        login(activity, "flotilla01", "clave01");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MenuMap.class.getName(), started.getComponent().getClassName());
        // After a good login, the saved start holds the typed user and password, and preferences
        // keep the USER and PASS plus the TELEFONO, TRAFICO and POSICION values from the reply.
        assertArrayEquals(new String[]{"flotilla01", "clave01"}, new SQLite(app).getStart());
        assertEquals("flotilla01", preferences().getString("USER", null));
        assertEquals("clave01", preferences().getString("PASS", null));
        assertEquals("5512345678", preferences().getString("TELEFONO", null));
        assertTrue(preferences().getBoolean("TRAFICO", false));
        assertEquals(30, preferences().getInt("POSICION", 0));
    }

    @Test
    public void refusedLoginDropsUserAndShowsLoginAgain() throws Exception {
        Launcher.grantPermissions();
        Launcher.deliverToken();
        preferences().edit().putString("USER", "flotilla01").putString("PASS", "vieja").commit();
        StartLogin activity = Launcher.startLogin();
        login(activity, "flotilla01", "equivocada");
        assertEquals("Error 01\nUsuario o contraseña incorrectos\nAceptar\n", dialogTexts());
        // A refused login removes the stored USER and PASS, starts nothing and leaves the login
        // fields on screen.
        assertFalse(preferences().contains("USER"));
        assertFalse(preferences().contains("PASS"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.findViewById(R.id.login_user));
    }

    @Test
    public void savedSessionLogsInBySelf() throws Exception {
        Launcher.grantPermissions();
        Launcher.deliverToken();
        // The key is set before SQLite is used here, built from the device id, the
        // MY_ENCRYPTION_KEY resource and the device model.
        VarCon.Variables.MY_ENCRYPTION_KEY_ = VarCon.Variables.deviceID + app.getString(R.string.MY_ENCRYPTION_KEY) + VarCon.Variables.deviceModel;
        new SQLite(app).addStart("flotilla02", "clave02");
        preferences().edit().putString("USER", "flotilla02").putString("PASS", "clave02")
                .putString("TELEFONO", "3312345678").putBoolean("TRAFICO", false).putBoolean("RUTA", true).commit();

        // With a saved start and USER and PASS in preferences, starting the screen logs in with no
        // typing: MenuMap opens and the login layout never appears.
        StartLogin activity = Launcher.startLogin();
        Launcher.awaitReply();
        assertEquals(MenuMap.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("flotilla02", VarCon.Variables.user);
        assertNull(activity.findViewById(R.id.login_user));
    }

    @Test
    public void backFromMenuMap() throws Exception {
        StartLogin activity = loginFromStart("flotilla01", "clave01");
        Intent menuMap = shadowOf(activity).getNextStartedActivityForResult().intent;

        // RESULT_RESTART, which MenuMap sends on logout, clears the saved start and keeps this
        // screen open for another login.
        shadowOf(activity).receiveResult(menuMap, app.getResources().getInteger(R.integer.RESULT_RESTART), null);
        assertNull(new SQLite(app).getStart());
        assertFalse(activity.isFinishing());
        login(activity, "flotilla02", "clave02");
        assertEquals("flotilla02", VarCon.Variables.user);

        // Any other result, here 0, finishes the screen.
        shadowOf(activity).receiveResult(menuMap, 0, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginAsksPermissionsThenReadsDevice() throws Exception {
        // No permissions are granted here, so login asks for them with REQUEST_PERMISSION_CODE and
        // sends nothing.
        Launcher.deliverToken();
        StartLogin activity = Launcher.startLogin();
        login(activity, "flotilla01", "clave01");
        assertEquals(app.getResources().getInteger(R.integer.REQUEST_PERMISSION_CODE),
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(Request.dialog);

        shadowOf(app).grantPermissions(activity.permission);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Each 0 is PackageManager.PERMISSION_GRANTED, one per requested permission; only after
        // this result is the device id read into VarCon.
        activity.onRequestPermissionsResult(app.getResources().getInteger(R.integer.REQUEST_PERMISSION_CODE),
                activity.permission, new int[]{0, 0, 0});
        assertEquals("356938035643809", VarCon.Variables.deviceID);
    }
}
