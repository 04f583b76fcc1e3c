package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dispatch.DispatchServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Does the host's part for the tests: a device that has granted the app's permissions, the dispatch
 * stand-in on a loopback port, the settings "ip1"/"ip2" pointing the app at it, and the launcher's
 * own way in (MapActivity, then LoginActivity with remembered credentials).
 */
final class Host {
    static final String MOBILE = "9151234567", PASSWORD = "secret7";
    static DispatchServer stub;
    /** This host's network is the loopback: anything else (Firebase's own servers) goes to a closed port. */
    static final ProxySelector LOOPBACK_ONLY = new ProxySelector() {
        public List<Proxy> select(URI u) {
            return Arrays.asList("127.0.0.1".equals(u.getHost()) ? Proxy.NO_PROXY
                    : new Proxy(u.getScheme().startsWith("http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
        }
        public void connectFailed(URI u, SocketAddress a, IOException e) {}
    };

    private Host() {}

    /** The seeded data of stubs/dispatch-data.json, for a test to change before starting the stub. */
    static String seed() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/dispatch-data.json")), "UTF-8");
    }

    /** Grants what a device grants, starts a stub with the given data and points the app at it. */
    static Application device(String data) throws Exception {
        Application app = grant();
        if (stub != null) stub.stop();
        stub = new DispatchServer(data);
        point(app, "127.0.0.1:" + stub.start(0));
        // the app keeps its state in statics, which live on from one test to the next in this JVM;
        // an earlier test's watchdog and poller loops end on closeApp (SystemClock.sleep doesn't wait here)
        DataService.closeApp = true;
        Thread.sleep(100);
        DataService.cTask = null;
        DataService.ast = null;
        DataService.mapActivity = null;
        DataService.chatActivity = null;
        // and the local broadcasts of this app start with no receiver, as in a new process
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        DataService.loggedIn = DataService.gotLogin = DataService.closeApp = DataService.working = false;
        DataService.locating = false;
        DataService.pageStatus = 0;
        DataService.service = null;
        DataService.svr_list = null;
        DataService.uu = DataService.pp = "";
        return app;
    }

    /** A device that has granted the app what it asks for, on a loopback-only network. */
    static Application grant() {
        ProxySelector.setDefault(LOOPBACK_ONLY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        return app;
    }

    /** The server address as the app keeps it: settings "ip1" and an empty "ip2". */
    static void point(Application app, String ip1) {
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit()
                .putString("ip1", ip1).putString("ip2", "").commit();
    }

    /** The driver's credentials as LoginActivity remembers them. */
    static void remember(Application app, String mobile, String password) {
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit()
                .putString("m", mobile).putString("p", password).commit();
    }

    /** Starts the app as the launcher does and logs in with the remembered credentials. */
    static ActivityController<MapActivity> startLoggedIn(Application app) {
        remember(app, MOBILE, PASSWORD);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        Intent login = shadowOf(map.get()).getNextStartedActivity();
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class, login).setup();
        waitFor(() -> lc.get().isFinishing());
        lc.pause().stop().destroy();
        map.pause().resume();
        idle();
        return map;
    }

    /** Lets background work end: runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        idle();
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends MapActivity's watchdog after a login: it spins here (SystemClock.sleep does not wait). */
    static void endWatchdog() {
        DataService.closeApp = true;
        waitFor(() -> DataService.cTask.getStatus() == AsyncTask.Status.FINISHED);
        DataService.closeApp = false;
    }

    /** Keeps MapActivity.checkNetMsg from starting its watchdog: one that has not run is still there. */
    static void parkWatchdog() {
        DataService.cTask = Robolectric.buildActivity(MapActivity.class).get().new checkTask();
    }

    /** One poll of LocationService: the real pos request and the real handling of its reply. */
    static LocationService poll() {
        LocationService svc = Robolectric.buildService(LocationService.class).get();
        svc.new AddStringTask(svc).checkAnswer(DataService.postPos());
        idle();
        return svc;
    }

    /** The next screen the app started, created and resumed. */
    static <T extends Activity> T open(Class<T> c) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup().get();
    }

    /** The message of the latest dialog. */
    static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The text of a TextView of the activity. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
