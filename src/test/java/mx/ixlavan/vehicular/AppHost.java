package mx.ixlavan.vehicular;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mx.ixlavan.vehicular.host.Launcher;
import mx.ixlavan.vehicular.request.Request;
import mx.ixlavan.vehicular.util.VarCon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app as the launcher joins it, against the REST stand-in; each test starts as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VarCon.Variables.GCMKey = "";
        VarCon.Variables.idGPS = 0;
        VarCon.Variables.user = null;
        VarCon.Variables.deviceID = null;
        VarCon.Variables.generalLocation = null;
        Request.dialog = null;
        Launcher.startService();
    }

    protected void login(StartLogin activity, String user, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.startLogin).performClick();
        Launcher.awaitReply();
    }

    /** The activity that from started, started as the system would. */
    protected <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Launcher.awaitReply();
        return activity;
    }

    /** StartLogin after a user typed into its login screen, with the permissions and the token. */
    protected StartLogin loginFromStart(String user, String password) throws Exception {
        Launcher.grantPermissions();
        Launcher.deliverToken();
        StartLogin start = Launcher.startLogin();
        login(start, user, password);
        return start;
    }

    /** MenuMap with its units, after flotilla01 logged in from the start. */
    protected MenuMap menuMap() throws Exception {
        return open(loginFromStart("flotilla01", "clave01"), MenuMap.class);
    }

    protected static String dialogTexts() {
        return Launcher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
