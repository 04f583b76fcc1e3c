package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** A location fix reaches the server with LocationService's poll, and each kind of reply shows on the map. */
@RunWith(RobolectricTestRunner.class)
public class PositionPollTest {
    ActivityController<MapActivity> mc;
    MapActivity map;

    /** Logs the seeded driver in with the given status; the map's checkTask and each poller below stop after one round. */
    static ActivityController<MapActivity> login(JSONObject seed, int status) throws Exception {
        seed.getJSONArray("drivers").getJSONObject(0).put("Status", status);
        if (DataService.ast != null) DataService.ast.cancel(true); // a poller an earlier test left running stops
        DataService.ast = null;
        DataService.SID = 0;
        Application app = Host.device(seed.toString());
        Host.parkWatchdog(); // its spinning restarts would cancel the poller a test starts
        ActivityController<MapActivity> mc = Host.startLoggedIn(app);
        DataService.closeApp = true; // loops that do not wait under Robolectric end after their current round
        return mc;
    }

    /** A ready driver logged in on the map, with no offer until a test makes one. */
    void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo()); // the device plays its tones
        JSONObject seed = new JSONObject(Host.seed());
        seed.getJSONArray("services").getJSONObject(2).put("DriverID", 0);
        DataService.lat = DataService.lng = 0;
        DataService.postCNT = DataService.chatLastID = 0;
        DataService.noCheckServer = false;
        mc = login(seed, 1);
        map = mc.get();
    }

    @After
    public void closeMap() {
        end(mc);
    }

    /** Ends the pollers and the map (its receivers go, so a later test's broadcasts reach only its own map) and logs out. */
    static void end(ActivityController<MapActivity> mc) {
        DataService.closeApp = true;
        if (mc != null) mc.pause().stop().destroy();
        DataService.loggedIn = DataService.gotLogin = false;
    }

    /** Starts LocationService as startService does; with closeApp set its loop runs one round: one `pos`, its reply acted on. */
    static void poll() {
        startPoller();
        Host.waitFor(() -> DataService.ast.getStatus() == AsyncTask.Status.FINISHED);
    }

    static void startPoller() {
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    static JSONObject stubRow(String key, int id) throws Exception {
        JSONArray a = Host.stub.data().getJSONArray(key);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("ID") == id) return a.getJSONObject(i);
        return null;
    }

    static void stubSet(String key, int id, String field, Object v) throws Exception {
        synchronized (Host.stub) { stubRow(key, id).put(field, v); }
    }

    Intent lastStarted() {
        Intent i, last = null;
        while ((i = shadowOf(map).getNextStartedActivity()) != null) last = i;
        return last;
    }

    /** The alerts this test's map showed (a map of an earlier test may still be registered for the broadcasts). */
    static List<AlertDialog> dialogs(Activity map) {
        List<AlertDialog> r = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != map) c = ((ContextWrapper) c).getBaseContext();
            if (c == map && d.findViewById(android.R.id.message) != null) r.add((AlertDialog) d);
        }
        return r;
    }

    List<AlertDialog> dialogs() {
        return dialogs(map);
    }

    AlertDialog dialog() {
        List<AlertDialog> d = dialogs();
        return d.isEmpty() ? null : d.get(d.size() - 1);
    }

    static String text(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fixIsPostedAndOfferShownOnMap() throws Exception {
        start();
        stubSet("services", 103, "DriverID", 7);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.011); fix.setLongitude(61.502); fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle();
        ServiceController<LocationService> svc = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        svc.startCommand(0, 2); // started again while it runs, as each start of the map does
        assertFalse(first.isHeld());
        Host.waitFor(() -> DataService.ast.getStatus() == AsyncTask.Status.FINISHED);
        JSONObject me = stubRow("drivers", 7);
        assertEquals(31.011, me.getDouble("Lat"), 1e-9);
        assertEquals(61.502, me.getDouble("Lng"), 1e-9);
        AlertDialog offer = dialog();
        assertTrue(text(offer).contains("Ferdowsi Sq."));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(2, DataService.pageStatus);
        assertEquals(103, DataService.SID);
        assertEquals(map.getString(R.string.seeSvr), map.titleT.getText().toString());
        assertEquals("تاييد سرويس", map.bottonB1.getText().toString());
        assertTrue(map.bottomTextT.getText().toString().contains("University gate 2"));
    }

    @Test
    public void acceptedServiceGoesToPassengerAndPassengerCancelOpensBlock() throws Exception {
        start();
        stubSet("services", 103, "DriverID", 7);
        stubSet("services", 103, "Status", 1);
        poll();
        assertEquals(3, DataService.pageStatus);
        assertEquals(map.getString(R.string.goCu), map.titleT.getText().toString());
        assertEquals(0, dialogs().size());
        stubSet("services", 103, "Status", 4);
        lastStarted();
        poll();
        assertEquals(1, DataService.pageStatus);
        assertEquals(0, DataService.SID);
        assertEquals(BlockActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void repeatedOfferShowsOnceAndCentreCancelShowsAlert() throws Exception {
        start();
        stubSet("services", 103, "DriverID", 7);
        poll();
        assertEquals(1, dialogs().size());
        synchronized (Host.stub) { // the server offers it again at once (and no shared service)
            stubRow("services", 103).put("Sent", new JSONArray());
            stubRow("services", 104).put("Shared", 0);
            stubRow("drivers", 7).put("Status", 1);
        }
        poll();
        assertEquals(1, dialogs().size());
        stubSet("services", 103, "Status", 6);
        poll();
        assertTrue(text(dialog()).contains("از طرف مرکز"));
        assertEquals(0, DataService.SID);
    }

    @Test
    public void turnCentreMessageSharedOfferAndChatBadge() throws Exception {
        start();
        synchronized (Host.stub) {
            stubRow("drivers", 7).put("Zone", 1).put("ZoneTime", 2);
            Host.stub.data().getJSONArray("messages").put(new JSONObject().put("DriverID", 7).put("Body", "Fuel prices change tomorrow"));
        }
        poll();
        assertEquals("نوبت 2 در Center", map.turnTextT.getText().toString());
        AlertDialog centre = dialogs().get(0);
        assertEquals("Fuel prices change tomorrow", text(centre));
        AlertDialog shared = dialog();
        assertTrue(text(shared).contains("سرویس اشتراکی"));
        lastStarted();
        shared.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent show = lastStarted();
        assertEquals(ServiceShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(104, new JSONObject(show.getStringExtra("svr")).getInt("ID"));
        assertTrue(show.getBooleanExtra("isPublic", false));
        assertEquals(View.VISIBLE, map.msgcount.getVisibility());
        assertEquals("1", map.msgcount.getText().toString());
    }

    @Test
    public void silentServerThenGpsOffShowPopup() throws Exception {
        start();
        Host.stub.stop();
        DataService.closeApp = false; // the loop runs until the test ends it; with no server it only fails fast
        startPoller();
        Host.waitFor(() -> map.PopupMsgT.getVisibility() == View.VISIBLE);
        assertTrue(map.PopupMsgT.getText().toString().contains("اينترنت"));
        assertEquals(R.mipmap.wireless_r, shadowOf(map.wirelessI.getDrawable()).getCreatedFromResId());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Host.waitFor(() -> map.PopupMsgT.getText().toString().contains("جی پی اس"));
        DataService.closeApp = true;
        Host.waitFor(() -> DataService.ast.getStatus() == AsyncTask.Status.FINISHED);
    }
}
