/*
 * Drives the app through Robolectric one screen at a time: each loop pass idles the paused main
 * looper, takes the activity intent the current screen started, and builds that activity from it.
 * The string `path` works as a small state machine that picks the one scripted action done on a
 * given screen and then moves to a follow-up state or to empty. `show` numbers screenshots through
 * the shared `shot` counter, and `waitFor` lets background link threads finish while posted
 * main-thread work keeps running.
 */
package ru.dalrovel.ghost;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.tecel.fancontrol.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the Robolectric host: `bash build/start.sh [demo]` (see README). GhostApp starts
 * first, then the launcher activity; every activity it leads to is started in turn. Each screen
 * reached is saved as target/screens/NN-Name.png and its visible texts are printed. With "demo" the
 * registration screen's Demo button is pressed and the main screen's side menu opened. With "register"
 * the car is registered by phone and code at the relay stand-in (bash build/relay.sh <port>, given as
 * -Drelay.port, default 34001), the main screen shows its state and protection is switched on. With
 * "map" the car is registered the same way, the map opens with the car where it reports, and an LBS
 * fix goes car -> app -> the LBS stand-in (bash build/lbs.sh <port>, -Dlbs.port, default 8026) -> car.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    /**
     * Pre-incremented in `show`, so the first screenshot is 01 and numbers keep rising across
     * every screen of one run.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // Empty means only follow activities. Otherwise the value moves on: "demo" goes to "menu"
        // and then empty, "register" to "command" and then empty, "map" to "openmap" and then
        // empty.
        String path = System.getProperty("path", "");
        // The preferences are committed synchronously before the splash activity is built, so the
        // app already reads them when it starts.
        if (path.equals("map")) {
            // the LBS service stand-in started by `bash build/lbs.sh <port>`; the OSM map, location granted
            RuntimeEnvironment.getApplication().getSharedPreferences("GhostPrefs", 0).edit().putInt("selected_map", 2)
                    .putString("LBS_SERVICE_URL", "http://127.0.0.1:" + Integer.getInteger("lbs.port", 8026) + "/LBS/v1").commit();
            // With both location permissions already granted, the map can ask for a location
            // without any permission prompt.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (path.equals("register") || path.equals("map")) {
            // the relay/car stand-in started by `bash build/relay.sh <port>`
            RuntimeEnvironment.getApplication().getSharedPreferences("GhostPrefs", 0).edit().putString("SERVER_HOST", "127.0.0.1")
                    .putInt("SERVER_PORT", Integer.getInteger("relay.port", 34001)).commit();
        }
        // `setup()` takes the splash activity through create, start and resume, so it can be drawn
        // straight away.
        Activity current = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(current);
        // At most six passes. Each pass either does one scripted action on the current screen or
        // starts the next queued activity.
        for (int step = 0; step < 6; step++) {
            // In PAUSED mode, delayed posts such as a splash timer run only when the looper is
            // idled. This advances three seconds of looper time.
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            // This call removes the intent from the queue. The `peekNextStartedActivity` call
            // further down leaves it queued, so a later pass can still start it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                // The Demo button only exists on the registration screen. `continue` lets the next
                // pass idle and pick up whatever activity the click started.
                if (path.equals("demo") && current.findViewById(R.id.buttonRegistrationDemo) != null) {
                    System.out.println("-- pressing Demo");
                    current.findViewById(R.id.buttonRegistrationDemo).performClick();
                    path = "menu";
                    continue;
                }
                if ((path.equals("register") || path.equals("map")) && current.findViewById(R.id.buttonRegistrationConnect) != null) {
                    String phone = System.getProperty("car.phone", "+79990001122");
                    System.out.println("-- registering " + phone + " at 127.0.0.1:" + Integer.getInteger("relay.port", 34001));
                    ((TextView) current.findViewById(R.id.regTextNumber)).setText(phone);
                    ((TextView) current.findViewById(R.id.regTextKey)).setText(System.getProperty("car.code", "1234"));
                    ((TextView) current.findViewById(R.id.regTextNameProfile)).setText("My car");
                    current.findViewById(R.id.buttonRegistrationConnect).performClick();
                    // Each pass idles first so the dialog the previous click opened is showing,
                    // then presses the positive button of the latest dialog. That dialog may be
                    // either the AndroidX or the framework AlertDialog type.
                    for (int i = 0; i < 3; i++) { // terms, Init, the notice
                        ShadowLooper.idleMainLooper();
                        android.app.Dialog d = ShadowDialog.getLatestDialog();
                        if (d instanceof androidx.appcompat.app.AlertDialog)
                            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        else
                            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    // Waits until registration has queued an activity. `show` then captures the
                    // registration screen's final state while the activity is still waiting.
                    waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
                    show(current);
                    // The next state is handled only after the queued activity has been built, in
                    // the checks below.
                    path = path.equals("map") ? "openmap" : "command";
                    continue;
                }
                // There is no `continue` here. If the menu click queued an activity, the pass goes
                // on to start it.
                if (path.equals("menu") && current.findViewById(R.id.title_header_back_arrow) != null) {
                    System.out.println("-- opening the side menu");
                    current.findViewById(R.id.title_header_back_arrow).performClick();
                    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                    show(current);
                    path = "";
                }
                // When nothing is queued, the pass is still used up, which limits the run to six
                // passes in total.
                if (next == null) continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            current = c.get();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            if (path.equals("command") && current instanceof MainActivity) {
                // Protection is switched on only after the profile reports all significant state,
                // so the mode value printed before the command is the car's real one.
                waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
                show(current);
                System.out.println("-- protection on (modeProtection " + ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeProtection") + ")");
                MainActivity.setLoadingMessage("modeProtection");
                ProfileMgr.getCurrentProvider().protectionOn();
                // `waitFor` gives up silently after its time limit, and the run then continues
                // with the next line.
                waitFor(() -> ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeProtection") == 1);
                System.out.println("-- the car answered: modeProtection 1");
                path = "";
            }
            if (path.equals("openmap") && current instanceof MainActivity) {
                // `current` is reassigned later, so the lambdas below capture this effectively
                // final copy.
                Activity main = current;
                waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
                // osmdroid downloads no tiles here
                ((MainActivity) main).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, View v, android.os.Bundle b) {
                        if (v.findViewById(R.id.map) instanceof org.osmdroid.views.MapView)
                            ((org.osmdroid.views.MapView) v.findViewById(R.id.map)).setUseDataConnection(false);
                    }
                }, true);
                System.out.println("-- opening the map (header button)");
                main.findViewById(R.id.title_header_button3).performClick();
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                show(main);
                // A snapshot of the marker position string. The wait further down ends when the
                // position differs from it.
                String reported = carMarker(main);
                System.out.println("-- car marker at " + reported + " (the car's report, HLP 19)");
                System.out.println("-- asking the car for an LBS fix (what the map's manual request sends)");
                ProfileMgr.getCurrentProvider().requestManualCoordinates();
                waitFor(() -> !carMarker(main).equals(reported));
                System.out.println("-- car marker at " + carMarker(main) + " (the location service's answer, back from the car)");
                path = "";
            }
            show(current);
        }
    }

    /** The car marker's position on the OSM map, "-" without one. */
    private static String carMarker(Activity a) {
        // Assumes the first overlay is the car marker. It returns "-" when the screen has no map
        // or the map has no overlays.
        org.osmdroid.views.MapView map = a.findViewById(R.id.map);
        return map == null || map.getOverlays().isEmpty() ? "-"
                : ((org.osmdroid.views.overlay.Marker) map.getOverlays().get(0)).getPosition().toString();
    }

    /** Runs the main looper while the link's threads work, until the condition holds (10 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give about 10 s of real time. Idling the looper each round runs the
        // results that background threads post to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring at an exact 720×1280 and then laying out gives the decor view a size even
        // without a real window, so it can be drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("buildDir", "target"), "screens");
        dir.mkdirs();
        // `%02d` pads the counter. For example, the third shot taken on MainActivity becomes
        // "03-MainActivity.png".
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== screen " + activity.getClass().getSimpleName() + " -> " + file);
        for (String t : texts) System.out.println("   " + t);
    }

    private static void collectTexts(View v, List<String> out) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are left out. The rest are collected depth-first in the order the
            // children appear.
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
