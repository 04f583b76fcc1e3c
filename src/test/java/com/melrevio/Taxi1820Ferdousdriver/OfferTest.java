/*
 * Robolectric tests of the offer flow on the map: an offered service is accepted, rejected or
 * cancelled against the stub's answers, a shared service is taken from ServiceShowActivity, and
 * the service list picks the current service. start builds the seed from Host.seed(), patches
 * driver 7, service 103, the settings and extra services, parks the watchdog and logs in. Tests
 * then click the map's buttons, wait for the progress box to close, and check the title,
 * DataService.SID and the stub's rows. reset clears the DataService statics after each test;
 * OnBoardTest reuses start, reset, svc, menu and started.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.alert;
import static com.melrevio.Taxi1820Ferdousdriver.Host.poll;
import static com.melrevio.Taxi1820Ferdousdriver.Host.press;
import static com.melrevio.Taxi1820Ferdousdriver.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A service offer accepted, rejected, cancelled by the passenger, a shared one taken; the service list. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {
    /**
     * The titles these tests expect: ready for work, an offer in view, and on the way to the
     * passenger.
     */
    static final String READY = "آماده سرویس", SEE = "مشاهده سرویس", GO_CU = "به سوی مسافر";

    /** Driver 7 in driverStatus with service 103 (changed by svr) handed to him, more services and settings added; logged in. */
    static ActivityController<MapActivity> start(int driverStatus, String svr, String settings, String more) throws Exception {
        // A watchdog task still running from an earlier test is told to stop through closeApp and
        // awaited up to 5 s; get throws a TimeoutException if it has not ended by then, failing
        // the test.
        if (DataService.cTask != null && DataService.cTask.getStatus() == AsyncTask.Status.RUNNING) { // an earlier test's watchdog
            DataService.closeApp = true;
            DataService.cTask.get(5, TimeUnit.SECONDS);
        }
        // svr, settings and more are JSON text; every key of s overwrites the same key of service
        // 103.
        JSONObject seed = new JSONObject(Host.seed()), s = new JSONObject(svr), set = new JSONObject(settings);
        seed.getJSONArray("drivers").getJSONObject(0).put("Status", driverStatus);
        // Index 2 of the seed's services is service 103; Sent [7] marks it as offered to driver 7.
        JSONObject t = seed.getJSONArray("services").getJSONObject(2).put("Sent", new JSONArray("[7]"));
        // For example, svr "{Status:1,Accepted:1}" sets those two fields on 103 and keeps the
        // rest.
        for (Iterator<String> k = s.keys(); k.hasNext(); ) { String n = k.next(); t.put(n, s.get(n)); }
        for (Iterator<String> k = set.keys(); k.hasNext(); ) { String n = k.next(); seed.getJSONObject("settings").put(n, set.get(n)); }
        JSONArray m = new JSONArray(more);
        // Each entry of more becomes one more service row, such as 106 in
        // offerAnswersAndRejectOfAPolledOffer.
        for (int i = 0; i < m.length(); i++) seed.getJSONArray("services").put(m.get(i));
        android.app.Application app = Host.device(seed.toString());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1, 0)); // the device plays its tones
        // Cleared so the map does not start in the service list, or with a position left by an
        // earlier test; OnBoardTest relies on position 0,0 being read as no position.
        DataService.is_inside_svr_list = false;
        DataService.lat = DataService.lng = 0;
        // SystemClock.sleep does not wait here: a task that is never run keeps the 60 s watchdog from spinning
        Host.parkWatchdog();
        ActivityController<MapActivity> c = Host.startLoggedIn(app);
        // Intents started during login are dropped, so started() sees only those a test causes.
        shadowOf(c.get()).clearNextStartedActivities();
        return c;
    }

    /** Leaves the statics these tests change as a new process has them: the next test class may not set them. */
    @After
    public void after() {
        reset();
    }

    static void reset() {
        DataService.loggedIn = DataService.gotLogin = false;
        DataService.pageStatus = DataService.SID = 0;
        DataService.lat = DataService.lng = 0;
        DataService.service = null;
        DataService.svr_list = DataService.CancelSvrDes = null;
        // Dropped so the next start finds no watchdog task to wait for.
        DataService.cTask = null;
    }

    static JSONObject svc(int id) {
        // Returns the live stub row for the id, or null when none has it; callers that change it
        // hold the stub's lock.
        JSONArray a = Host.stub.data().optJSONArray("services");
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt("ID") == id) return a.optJSONObject(i);
        return null;
    }

    /** Waits for the answer of `other` (the progress box closes). */
    static void reply(MapActivity m) {
        // progDialog must already exist on the map; isShowing is polled until it turns false.
        Host.waitFor(() -> !m.progDialog.isShowing());
    }

    /** The list of the popup menu shown last. */
    static ListView menu(Activity a) {
        // The popup's window is the last view the window manager added, so its ListView is
        // searched for there.
        List<View> w = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        return list(w.get(w.size() - 1));
    }

    private static ListView list(View v) {
        // Depth-first: groups that are not ListViews are searched child by child and the first
        // ListView found is returned; a leaf that is not one yields null.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    static String started(Activity a) {
        // Consumes the next started intent and formats it as "action data", e.g.
        // "android.intent.action.CALL tel:09150002222"; with none started, i is null and this
        // throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getAction() + " " + i.getData();
    }

    /** A shared offer comes with the poll: its alert, ServiceShowActivity's OK, `other` ok=5. */
    static void takeShared(MapActivity m) {
        poll();
        // The poll's shared-offer alert is answered yes to view the offer.
        assertTrue(alert().contains("سرویس اشتراکی جدید"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The map starts ServiceShowActivity for a result; the same intent both builds the screen
        // and returns its result.
        Intent show = shadowOf(m).getNextStartedActivityForResult().intent;
        ActivityController<ServiceShowActivity> sc = Robolectric.buildActivity(ServiceShowActivity.class, show).setup();
        assertEquals("مسافر : Shared ride", text(sc.get(), R.id.nameT));
        sc.get().findViewById(R.id.OKB).performClick();
        // The show screen is taken down before RESULT_OK reaches the map, which then sends the
        // take request.
        sc.pause().stop().destroy();
        shadowOf(m).receiveResult(show, Activity.RESULT_OK, null);
        reply(m);
    }

    @Test
    public void offerAcceptedThenCancelledByThePassengerWithAReason() throws Exception {
        // Driver status 2 with showGrabTimer on: offer 103 is on screen with the grab timer
        // enabled.
        MapActivity m = start(2, "{}", "{showGrabTimer:true}", "[]").get();
        assertEquals(SEE, text(m, R.id.titleT));
        m.findViewById(R.id.bottonB1).performClick();
        reply(m);
        // In the stub, Status 1 marks the service as accepted.
        assertEquals(1, svc(103).optInt("Status"));
        assertEquals(GO_CU, text(m, R.id.titleT));
        assertEquals(103, DataService.SID);
        assertEquals(103, DataService.settings.getInt("svrgrabmin_id", 0)); // the grab timer counts for this service
        // bottonB2 opens the reasons popup; idle lets it attach to a window before menu() looks
        // for it.
        m.findViewById(R.id.bottonB2).performClick();
        Host.idle();
        ListView reasons = menu(m);
        assertEquals("Passenger changed plans", ((MenuItem) reasons.getItemAtPosition(1)).getTitle());
        // Picking position 1 stores CancelCode 2 and Status 4 on the service.
        reasons.performItemClick(null, 1, 0);
        reply(m);
        assertEquals(4, svc(103).optInt("Status"));
        assertEquals(2, svc(103).optInt("CancelCode"));
        assertEquals(READY, text(m, R.id.titleT));
        assertEquals(0, DataService.SID);
    }

    @Test
    public void offerAnswersAndRejectOfAPolledOffer() throws Exception {
        // Service 106, already accepted by driver 7 (Status 1), makes the stub refuse 103 as a
        // second service.
        MapActivity m = start(2, "{}", "{}", "[{ID:106,DriverID:7,Status:1}]").get();
        m.findViewById(R.id.bottonB2).performClick();
        press(AlertDialog.BUTTON_NEGATIVE); // reject is asked first
        // Answering no sends nothing, so no progress box shows.
        assertFalse(m.progDialog.isShowing());
        m.findViewById(R.id.bottonB1).performClick();
        reply(m);
        // The refusal keeps 103 offered: title SEE and SID 103.
        assertTrue(alert().contains("نمی توانید سرویس دیگری را تایید کنید"));
        assertEquals(SEE, text(m, R.id.titleT));
        assertEquals(103, DataService.SID);
        // Driver 7's live row, changed below under the lock.
        JSONObject me = Host.stub.data().getJSONArray("drivers").getJSONObject(0);
        synchronized (Host.stub) {
            // With 106 at Status 5 the second-service refusal no longer comes; Credit 0 brings the
            // low-credit refusal instead.
            svc(106).put("Status", 5);
            me.put("Credit", 0);
        }
        m.findViewById(R.id.bottonB1).performClick();
        reply(m);
        assertTrue(alert().contains("اعتبار پایین"));
        // Low credit drops the offer: the map returns to READY with SID 0.
        assertEquals(READY, text(m, R.id.titleT));
        assertEquals(0, DataService.SID);
        synchronized (Host.stub) {
            // Credit restored and the driver ready (Status 1); 107, at Status 0 for driver 7, is
            // the next poll's offer.
            me.put("Credit", 250000).put("Status", 1);
            Host.stub.data().getJSONArray("services").put(new JSONObject("{ID:107,CallID:5007,DriverID:7,Status:0}"));
        }
        poll();
        // Answering yes to the poll's offer alert puts 107 on screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SEE, text(m, R.id.titleT));
        m.findViewById(R.id.bottonB2).performClick();
        // Reject is confirmed, and the stub marks 107 Status 3.
        press(AlertDialog.BUTTON_POSITIVE);
        reply(m);
        assertEquals(3, svc(107).optInt("Status"));
        assertEquals(READY, text(m, R.id.titleT));
        assertEquals(0, DataService.SID);
    }

    @Test
    public void cancelAnswersKeepOrDropTheService() throws Exception {
        // Driver status 3 with 103 accepted; Accepted is in epoch seconds, and 1 makes the first
        // cancel impossible, while an empty CancelSvrDes makes cancel a yes/no question instead of
        // a reasons menu.
        MapActivity m = start(3, "{Status:1,Accepted:1}", "{CancelSvrDes:[]}", "[]").get();
        m.findViewById(R.id.bottonB2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        reply(m);
        assertTrue(alert().contains("امکان لغو سفر وجود ندارد"));
        synchronized (Host.stub) {
            // Accepted set to now no longer blocks the cancel, so the daily limit of 0 refuses it
            // instead.
            svc(103).put("Accepted", System.currentTimeMillis() / 1000);
            Host.stub.data().getJSONObject("rules").put("maxCancelsPerDay", 0);
            Host.stub.data().getJSONArray("messages").put(new JSONObject().put("DriverID", 7).put("Body", svc(104).toString()));
        }
        m.findViewById(R.id.bottonB2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        reply(m);
        assertTrue(alert().contains("امکان لغو بیشتر سفر وجود ندارد"));
        assertEquals(GO_CU, text(m, R.id.titleT));
        takeShared(m); // more_svr: the service in hand stays current
        // Taking the shared service is refused while 103 is in hand, and SID stays 103.
        assertTrue(alert().contains("نمی توانید سرویس دیگری"));
        assertEquals(103, DataService.SID);
        synchronized (Host.stub) {
            // 103 now belongs to driver 8, so the cancel reply reports another driver and the map
            // drops the service.
            svc(103).put("DriverID", 8);
        }
        m.findViewById(R.id.bottonB2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        reply(m);
        assertTrue(alert().contains("توسط راننده ديگر"));
        assertEquals(READY, text(m, R.id.titleT));
        assertEquals(0, DataService.SID);
    }

    @Test
    public void sharedServiceTakenFromTheShowScreen() throws Exception {
        // Driver ready, 103 given to driver 8 and sent to nobody, so only the shared offer, 104,
        // reaches driver 7.
        MapActivity m = start(1, "{DriverID:8,Sent:[]}", "{}", "[]").get();
        takeShared(m);
        assertEquals("سرویس اشتراکی برای شما ثبت شد.", ShadowToast.getTextOfLatestToast());
        // The take only assigns 104 in the stub; the map changes on the next poll.
        assertEquals(7, svc(104).optInt("DriverID"));
        poll(); // the next poll hands it over
        assertEquals(GO_CU, text(m, R.id.titleT));
        assertEquals(104, DataService.SID);
    }

    @Test
    public void sharedShowScreenRestartedShowsArrowForALaterOffer() throws Exception {
        MapActivity m = start(1, "{DriverID:8,Sent:[]}", "{}", "[]").get();
        // Cleared so the show screen's arrows depend only on offers polled in this test.
        DataService.pSvrList.clear();
        poll();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent show = shadowOf(m).getNextStartedActivityForResult().intent;
        ActivityController<ServiceShowActivity> sc = Robolectric.buildActivity(ServiceShowActivity.class, show)
                .setup().pause().stop().restart().resume();
        synchronized (Host.stub) {
            // Shared offer 105 has its origin at 31.2, 61.2, where the origin button later moves
            // the map.
            Host.stub.data().getJSONArray("services").put(new JSONObject("{ID:105,CallID:5005,Status:0,DriverID:0,Shared:1,Name:'Omid',Fromlat:31.2,Fromlng:61.2,Date:'2024/01/16',Time:'10:00'}"));
        }
        poll();
        // The later offer shows only the right arrow, since 104 comes first in the list.
        Host.waitFor(() -> sc.get().findViewById(R.id.goRight).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sc.get().findViewById(R.id.goLeft).getVisibility());
        ServiceShowActivity s = sc.get();
        s.findViewById(R.id.goRight).performClick();
        // Stepping right shows 105's date and time, two spaces apart.
        assertEquals("2024/01/16  10:00", text(s, R.id.dateT));
        s.findViewById(R.id.fromB).performClick(); // the origin of the service stepped to
        assertEquals(31.2, s.mapView.getMapCenter().getLatitude(), 1e-3);
        s.findViewById(R.id.goLeft).performClick(); // back to 104
        DataService.pSvrList.remove(0); // another screen took 104 and a later offer came: 104's arrow goes
        DataService.pSvrList.add(new JSONObject("{ID:106}"));
        Host.waitFor(() -> s.findViewById(R.id.goRight).getVisibility() == View.GONE);
        sc.get().findViewById(R.id.OKB).performClick(); // OK claims the offer still shown, not the later one
        sc.pause().stop().destroy();
        shadowOf(m).receiveResult(show, Activity.RESULT_OK, null);
        reply(m);
        // The take went to 104, the offer on screen when OK was pressed.
        assertEquals(7, svc(104).optInt("DriverID"));
        // Emptied so the next test starts with no shared offers.
        DataService.pSvrList.clear();
    }

    @Test
    public void svrListMakesTheTappedServiceCurrent() throws Exception {
        // Driver status 3 with 103 accepted, plus 105 offered to driver 7, so the badge and the
        // list both count two services.
        ActivityController<MapActivity> c = start(3, "{Status:1}", "{}", "[{ID:105,CallID:5005,DriverID:7,Status:0,Sent:[7],Name:'Omid',FromAddress:'Hafez St.'}]");
        MapActivity m = c.get();
        assertEquals("2", text(m, R.id.svrcount));
        m.svr_list_click(null);
        // The intent the map started is replayed to build the list screen.
        SvrListActivity l = Robolectric.buildActivity(SvrListActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals(2, l.listView.getCount());
        assertTrue(l.listView.getItemAtPosition(1).toString().contains("Hafez St."));
        // Tapping row 1 chooses 105 and closes the list; the map applies the choice on resume.
        l.listView.performItemClick(null, 1, 0);
        assertTrue(l.isFinishing());
        c.pause().resume();
        assertEquals(105, DataService.SID);
        assertEquals(5005, DataService.callID);
        assertEquals(SEE, text(m, R.id.titleT));
        DataService.svr_list = null;
        // With no svr_list the list screen finishes at once.
        assertTrue(Robolectric.buildActivity(SvrListActivity.class).setup().get().isFinishing());
    }
}
