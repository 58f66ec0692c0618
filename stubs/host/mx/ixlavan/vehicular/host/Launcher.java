/*
 * The start: runs the app under Robolectric, its host here, and plays the host's part and no more.
 * It starts the REST stand-in, grants the manifest's permissions (as the installer and the user
 * would), delivers the push token (as Google Play services would), starts StartLogin as the
 * launcher intent does and runs the main looper past the splash. The steps of -Dsteps, separated by
 * ';', act as a user would on the screen in front: "type:a,b" fills its text fields in order,
 * "click:Label" presses a button, "tap:Text" taps the list row that shows Text, "menu:Title" picks
 * an options menu item, "back" presses back. Activities that the app starts are started, and
 * results are handed back, as the system would. Then it prints the texts of the screen in front
 * and writes target/screen.png.
 */
package mx.ixlavan.vehicular.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import mx.ixlavan.vehicular.FirebaseIDService;
import mx.ixlavan.vehicular.R;
import mx.ixlavan.vehicular.StartLogin;
import mx.ixlavan.vehicular.request.Request;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final Deque<Activity> activities = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        startService();
        grantPermissions();
        deliverToken();
        activities.push(startLogin());
        follow();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                act(step.trim());
                follow();
            }
        }
        View screen = front();
        System.out.print(texts(screen));
        View activity = activities.peek().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(activity.getWidth(), activity.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activity.draw(canvas);
        if (screen != activity) {
            canvas.translate((bitmap.getWidth() - screen.getWidth()) / 2f, (bitmap.getHeight() - screen.getHeight()) / 2f);
            screen.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    /** The REST stand-in, at the address that HOST_REQUEST names. */
    public static void startService() throws Exception {
        RestService.start(RuntimeEnvironment.getApplication().getString(R.string.HOST_REQUEST));
    }

    /** The installer's and the user's part: the manifest's permissions are granted. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** StartLogin started as the launcher intent starts it, with the main looper run past the splash. */
    public static StartLogin startLogin() {
        StartLogin activity = Robolectric.buildActivity(StartLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.SPLASH_DISPLAY_LENGTH)));
        return activity;
    }

    /** Google Play services' part: a token is issued to the app's token service. */
    public static void deliverToken() {
        Robolectric.buildService(FirebaseIDService.class).create().get().onTokenRefresh();
    }

    /** Runs the main looper until the request in flight has been answered (10 s at most). */
    public static void awaitReply() throws InterruptedException {
        await(() -> Request.dialog == null);
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    private void act(String step) throws Exception {
        String verb = step.split(":", 2)[0];
        String argument = step.contains(":") ? step.split(":", 2)[1] : "";
        View screen = front();
        if (verb.equals("type")) {
            String[] texts = argument.split(",");
            int i = 0;
            for (View view : views(screen)) {
                if (view instanceof EditText && i < texts.length) {
                    ((EditText) view).setText(texts[i++]);
                }
            }
        } else if (verb.equals("click")) {
            for (View view : views(screen)) {
                if (view instanceof TextView && ((TextView) view).getText().toString().equals(argument) && view.isClickable()) {
                    view.performClick();
                    break;
                }
            }
        } else if (verb.equals("tap")) {
            for (View view : views(screen)) {
                if (view instanceof ListView) {
                    ListView list = (ListView) view;
                    shadowOf(list).populateItems();
                    for (int i = 0; i < list.getChildCount(); i++) {
                        for (View row : views(list.getChildAt(i))) {
                            if (row instanceof TextView && ((TextView) row).getText().toString().equals(argument)) {
                                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                                return;
                            }
                        }
                    }
                }
            }
        } else if (verb.equals("menu")) {
            Menu menu = new PopupMenu(activities.peek(), screen).getMenu();
            activities.peek().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equals(argument)) {
                    shadowOf(activities.peek()).clickMenuItem(item.getItemId());
                }
            }
        } else if (verb.equals("back")) {
            activities.peek().onBackPressed();
        }
    }

    /** Waits for the reply and the animations, then starts what the app started and hands back what finished. */
    private void follow() throws Exception {
        awaitReply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (activities.peek().isFinishing() && activities.size() > 1) {
            Activity done = activities.pop();
            shadowOf(activities.peek()).receiveResult(new Intent(activities.peek(), done.getClass()),
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            follow();
            return;
        }
        Intent next = shadowOf(activities.peek()).getNextStartedActivity();
        if (next != null) {
            activities.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            follow();
        }
    }

    /** The window in front: a dialog that shows, else the activity. */
    private View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activities.peek().getWindow().getDecorView();
    }

    /** A view and all that it holds. */
    public static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    /** The texts that a window shows, one a line; an empty field shows its hint in brackets. */
    public static String texts(View screen) {
        StringBuilder texts = new StringBuilder();
        for (View view : views(screen)) {
            if (view instanceof TextView && view.isShown()) {
                TextView text = (TextView) view;
                texts.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
            }
        }
        return texts.toString();
    }
}
