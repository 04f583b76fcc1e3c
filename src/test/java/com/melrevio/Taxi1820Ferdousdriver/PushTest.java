/*
 * Drives FirebaseMessageReceiver under Robolectric with hand-built RemoteMessage bundles and
 * checks the notifications it posts. It also checks that a token given to MapActivity.save_token
 * or onNewToken reaches both the stub's first driver row and the "token" preference. Each test
 * first builds a fresh device from Host.seed() into the app field, which push, prefs and
 * notifications all read, so app must be set before any of them is called. After each test, the
 * static login flags are cleared and closeApp is set.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** FCM pushes become local notifications that open the map; the push token goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Assigned at the start of every test; prefs() and notifications() dereference it.
     */
    Application app;

    /** A message as FCM hands it to the service: a notification payload (gcm.n.e) with its title, body and image. */
    void push(String image, boolean notification) {
        Bundle b = new Bundle();
        // Without the gcm.n.e key the bundle is a data-only message, which the second test expects
        // to post nothing.
        if (notification) b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", "Centre");
        b.putString("gcm.notification.body", "Tariffs change");
        // The image URL is built from the stored ip1 preference, so the picture is fetched from
        // the same host named in the app's preferences.
        if (image != null) b.putString("gcm.notification.image", "http://" + prefs().getString("ip1", "") + image);
        // Each call builds and creates its own service instance before handing it the message.
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE);
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushShowsNotificationOpeningMapWithPicture() throws Exception {
        app = Host.device(Host.seed());
        push("/mc/pi/1001.png", true);

        // Index 0 is the only notification posted in this test.
        Notification n = notifications().getNotification(0);
        assertEquals("Centre", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tariffs change", n.extras.getString(Notification.EXTRA_TEXT));
        // A width of 16 shows that the image at the pushed URL was downloaded and decoded into the
        // big-picture extra.
        assertEquals(16, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The content intent's saved intent must target MapActivity, so tapping the notification
        // opens the map.
        assertEquals(MapActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyPushIgnoredAndUnloadableImageLeftOut() throws Exception {
        app = Host.device(Host.seed());
        push(null, false);
        assertEquals(0, notifications().size());

        // The data-only push posted nothing, so this push's notification is again at index 0; its
        // text is still shown while the image that cannot load is dropped.
        push("/mc/pi/none.png", true);
        Notification n = notifications().getNotification(0);
        assertEquals("Tariffs change", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tokenKeptOnlyWhenServerTakesIt() throws Exception {
        app = Host.device(Host.seed());
        prefs().edit().putString("token", "old").commit(); // a kept token: no call to FCM's servers
        MapActivity map = Host.startLoggedIn(app).get();

        map.save_token("fcm-1:APA91b");
        // save_token answers off the main thread, so the test polls until the preference holds the
        // new token.
        Host.waitFor(() -> "fcm-1:APA91b".equals(prefs().getString("token", "")));
        // The stub's data is read and edited under its monitor, as in the other tests.
        synchronized (Host.stub) {
            JSONObject d = Host.stub.data().getJSONArray("drivers").getJSONObject(0);
            assertEquals("fcm-1:APA91b", d.getString("Token"));
            d.put("Password", "changed"); // the server no longer knows the driver: it answers false
        }
        // settle joins the workers save_token starts, so the preference is read only after the
        // refused call ends; a waitFor would pass at once because the value does not change.
        settle(() -> map.save_token("fcm-2"));
        assertEquals("fcm-1:APA91b", prefs().getString("token", ""));
    }

    @Test
    public void newTokenReachesCentre() throws Exception {
        app = Host.device(Host.seed());
        prefs().edit().putString("token", "A").commit();
        Host.startLoggedIn(app);

        // onNewToken on a freshly created service replaces the stored "A" with "B".
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().onNewToken("B");
        Host.waitFor(() -> "B".equals(prefs().getString("token", "")));
        synchronized (Host.stub) { assertEquals("B", Host.stub.data().getJSONArray("drivers").getJSONObject(0).getString("Token")); }
    }

    @After
    public void logOut() {
        DataService.closeApp = true; // ends MapActivity's minute checker
        // Cleared so the next test does not start already logged in.
        DataService.loggedIn = DataService.gotLogin = false;
    }

    /** Runs r and waits for the worker threads it started to end. */
    static void settle(Runnable r) throws InterruptedException {
        // Snapshot of live threads before r runs; only threads that appear afterwards are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        r.run();
        // Only new threads whose names start with "pool-" are joined, each for at most 10 seconds,
        // so a hung worker cannot block the test forever.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("pool-")) t.join(10000);
        // Host.idle runs after the joins, once the workers have ended.
        Host.idle();
    }
}
