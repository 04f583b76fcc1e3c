/*
 * Exercises the driver's report screens against the seeded stub server: trip history with its
 * details screen, reservations, income, and destination prices. Each test logs in through login,
 * which may edit the seed JSON first. It then reaches a screen by calling a MapActivity menu
 * method and building the started intent with open. Helpers wait for a screen's progDialog to
 * close before reading its list. Alerts are read through top, which keeps the last shown dialog
 * with a non-empty message. The last test points IP1 at a local HttpServer via answer to check
 * each screen's "none" and "error" paths.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Trip history, reservations, income and destination prices. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @After // the app's statics outlive the test: leave it logged out for the next class
    public void logout() { DataService.loggedIn = DataService.gotLogin = false; }

    /**
     * Edits the seed JSON before the device is built; it may throw because JSONObject edits throw
     * checked exceptions.
     */
    interface Edit { void on(JSONObject d) throws Exception; }

    /** Sends what the app opens beyond loopback (Firebase's token call) to a closed port. */
    /** Logs in on the stub with the edited seed; ends MapActivity's restart loop (its sleep does not wait here). */
    static MapActivity login(Edit edit) throws Exception {
        // The seed is parsed afresh, so edits touch only this test's device.
        JSONObject d = new JSONObject(Host.seed());
        if (edit != null) edit.on(d);
        MapActivity map = Host.startLoggedIn(Host.device(d.toString())).get();
        DataService.closeApp = true;
        // A null cTask counts as already ended, as does one whose status is FINISHED.
        Host.waitFor(() -> DataService.cTask == null || DataService.cTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Reset to false once the loop has ended, so the flag does not stay set for the rest of
        // the test.
        DataService.closeApp = false;
        return map;
    }

    static JSONObject row(JSONObject d, String table, int i) throws Exception { return d.getJSONArray(table).getJSONObject(i); }

    static Intent next(Activity from, Class<?> c) {
        Intent i;
        // Skips started intents until one targets c; with c null the first queued intent is
        // returned, and any skipped intents are consumed.
        do i = shadowOf(from).getNextStartedActivity(); while (c != null && !i.getComponent().getClassName().equals(c.getName()));
        return i;
    }

    static <T extends Activity> T open(Activity from, Class<T> c) {
        // setup runs the whole create-to-resume lifecycle with that exact intent, so its extras
        // reach the screen.
        return Robolectric.buildActivity(c, next(from, c)).setup().get();
    }

    /**
     * The loading box closes once the screen's request has answered, so lists and texts are read
     * only after that.
     */
    static void done(AlertDialog loading) { Host.waitFor(() -> !loading.isShowing()); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Asks the adapter for a fresh row view at position i, so the ListView need not be laid out.
     */
    static View item(ListView l, int i) { return l.getAdapter().getView(i, null, l); }

    /** The latest alert on screen, loading boxes aside. */
    static AlertDialog top() {
        AlertDialog a = null;
        for (android.app.Dialog x : ShadowDialog.getShownDialogs()) {
            // A hidden dialog yields null here, so dismissed alerts never count.
            TextView t = x.isShowing() ? x.findViewById(android.R.id.message) : null;
            if (t != null && t.length() > 0) a = (AlertDialog) x;
        }
        // Null when no alert with a message is showing; alert() then returns null, which the
        // cancel check relies on.
        return a;
    }

    static String alert() {
        return top() == null ? null : ((TextView) top().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        top().getButton(button).performClick();
        // Idles after the click, so work the button handler posts runs before the next assert.
        Host.idle();
    }

    /** Points the app at a server giving every call this answer. */
    static void answer(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into IP1.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 with the same body; the length sent is body.length(), which
        // equals the byte count for ASCII bodies such as the JSON used here.
        s.createContext("/", x -> { x.sendResponseHeaders(200, body.length()); x.getResponseBody().write(body.getBytes()); x.close(); });
        s.start();
        DataService.IP1 = "127.0.0.1:" + s.getAddress().getPort();
    }

    @Test
    public void historyListsTripsAndShowsOneOnTheMap() throws Exception {
        MapActivity map = login(null);
        map.menu2Click(null);
        ServiceReportActivity sr = open(map, ServiceReportActivity.class);
        done(sr.progDialog);
        // Three trips are listed for this driver from the seed.
        assertEquals(3, sr.list.getCount());
        View done = item(sr.list, 2);
        // Price 85,000 and commission 8,500 are shown with thousands separators.
        assertEquals("85,000 8,500", text(done, R.id.priceT) + " " + text(done, R.id.CommissionT));
        shadowOf(sr.list).performItemClick(2);
        ServiceShowActivity ss = open(sr, ServiceShowActivity.class);
        assertEquals("85,000 (8,500)", ss.priceT.getText().toString());
        // The button bar is hidden for a past trip, unlike reservation details, where OKB and
        // cancelB are pressed.
        assertEquals(View.GONE, ss.findViewById(R.id.btns).getVisibility());
        // Positions print as lat,lng,alt; the product of the two main markers' alphas is 1.0, so
        // both are shown, and the second destination marker's alpha is 0.0.
        assertEquals("31.01,61.5,0.0 31.03,61.48,0.0 1.0 0.0", ss.cuMarkerOSM.getPosition() + " " + ss.DestMarkerOSM.getPosition()
                + " " + ss.cuMarkerOSM.getAlpha() * ss.DestMarkerOSM.getAlpha() + " " + ss.Dest2MarkerOSM.getAlpha());
    }

    @Test
    public void historyLabelsEachStatusAndDetailsAgree() throws Exception {
        // Adds trips with Status 4 and 6, the second with a second destination, so the five rows
        // cover every expected label.
        MapActivity map = login(d -> d.getJSONArray("services").put(new JSONObject("{ID:105,Status:4,DriverID:7}"))
                .put(new JSONObject("{ID:106,Status:6,DriverID:7,To2lat:31.1,To2lng:61.6}")));
        map.menu2Click(null);
        ServiceReportActivity sr = open(map, ServiceReportActivity.class);
        done(sr.progDialog);
        // Expected kmT texts in list order; the last one is a finished trip shown as distance and
        // time.
        String[] labels = {"کنسل توسط مرکز", "کنسل توسط مسافر", "تکميل نشده", "کنسل توسط راننده", "6.2 کيلومتر در 18 دقيقه"};
        for (int i = 0; i < labels.length; i++) {
            View r = item(sr.list, i);
            shadowOf(sr.list).performItemClick(i);
            ServiceShowActivity ss = open(sr, ServiceShowActivity.class);
            // Joining the texts lets one assert check that the label appears on both the row and
            // the details, and that both show the same name.
            assertEquals(labels[i] + labels[i] + text(r, R.id.nameT), text(r, R.id.kmT) + ss.kmT.getText() + ss.nameT.getText());
            if (i == 0) assertEquals(1f, ss.Dest2MarkerOSM.getAlpha(), 0);
            if (i == 2) assertEquals("65,000 (0)", ss.priceT.getText().toString()); // open: the estimate
        }
        assertEquals("مسافر : حضوری", text(item(sr.list, 1), R.id.nameT));
        assertEquals("    از : Park Rd. 3\n\n    به : Airport", text(item(sr.list, 3), R.id.addressT));
    }

    @Test
    public void reservationConfirmedOnTheDetailsScreenIsTaken() throws Exception {
        // Driver Status 1 lets the OK go through; without it the server refuses, as the cancel
        // test shows.
        MapActivity map = login(d -> row(d, "drivers", 0).put("Status", 1));
        map.menu10Click(null);
        ReserveReportActivity rr = open(map, ReserveReportActivity.class);
        done(rr.progDialog);
        assertEquals(1, rr.list.getCount());
        // The price 130,000 follows the address with no separator between the two texts.
        assertEquals("    از : Khayyam St. 7\n\n    به : Airport130,000", text(item(rr.list, 0), R.id.addressT) + text(item(rr.list, 0), R.id.priceT));
        // Opens the details, presses OK and hands the result back to the list screen.
        reserve(rr, 0, R.id.OKB);
        // The list screen finishes once the server has taken the reservation.
        Host.waitFor(rr::isFinishing);
        assertEquals("سرويس برای شما ثبت و تایید شد", ShadowToast.getTextOfLatestToast());
        // The reservation row now carries DriverID 7, the ID given to this driver's trips in the
        // other tests.
        assertEquals(7, row(Host.stub.data(), "reservations", 0).getInt("DriverID"));
    }

    @Test
    public void reservationDetailsShowTheOrigin() throws Exception {
        MapActivity map = login(null);
        map.menu10Click(null);
        ReserveReportActivity rr = open(map, ReserveReportActivity.class);
        done(rr.progDialog);
        assertEquals("    از : Khayyam St. 7\n\n    به : Airport", details(rr, 0).addressT.getText().toString());
    }

    /** The details screen that tapping the reservation at pos opens. */
    static ServiceShowActivity details(ReserveReportActivity rr, int pos) {
        shadowOf(rr.list).performItemClick(pos);
        // The details are started for result, so the intent comes from
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(ServiceShowActivity.class, shadowOf(rr).getNextStartedActivityForResult().intent).setup().get();
    }

    static void reserve(ReserveReportActivity rr, int pos, int button) {
        ServiceShowActivity ss = details(rr, pos);
        ss.findViewById(button).performClick();
        // Activities built apart are not linked, so the details' result code is passed to the list
        // screen by hand; that screen then sends its request, which done waits for.
        shadowOf(rr).receiveResult(ss.getIntent(), shadowOf(ss).getResultCode(), null);
        done(rr.progDialog);
    }

    @Test
    public void reservationCancelledNotFreeOrTakenByAnother() throws Exception {
        // A second reservation, 203 for Omid, is added after the seeded one.
        MapActivity map = login(d -> d.getJSONArray("reservations").put(new JSONObject("{ID:203,Name:'Omid'}")));
        map.menu10Click(null);
        ReserveReportActivity rr = open(map, ReserveReportActivity.class);
        done(rr.progDialog);
        reserve(rr, 0, R.id.cancelB);
        // Cancelling raises no alert.
        assertNull(alert());
        reserve(rr, 0, R.id.OKB); // off duty
        assertTrue(alert().contains("آماده سرویس نیستید"));
        press(AlertDialog.BUTTON_POSITIVE);
        synchronized (Host.stub) {
            // Makes the driver available while the seeded reservation, now row 0, goes to driver
            // 8.
            row(Host.stub.data(), "drivers", 0).put("Status", 1);
            row(Host.stub.data(), "reservations", 0).put("DriverID", 8);
        }
        reserve(rr, 0, R.id.OKB);
        Host.waitFor(() -> rr.list.getCount() == 1); // reloaded without the one taken
        // nList holds the names; once the seeded reservation is dropped, Omid is at index 0.
        assertEquals("Omid", rr.nList.get(0));
        assertTrue(alert().contains("راننده ی دیگری"));
    }

    @Test
    public void incomeShowsMonthAndDay() throws Exception {
        MapActivity map = login(null);
        map.menu12Click(null);
        IncomeActivity ia = open(map, IncomeActivity.class);
        done(ia.progDialog);
        String got = "";
        for (int id : new int[]{R.id.monthPriceT, R.id.monthCPriceT, R.id.monthCCNTT, R.id.dayPriceT, R.id.dayCPriceT, R.id.dayCCNTT})
            got += text(ia.getWindow().getDecorView(), id) + " ";
        // One trip of 85,000 with commission 8,500 counts toward both the month and the day.
        assertEquals("85,000 8,500 1 85,000 8,500 1 ", got);
    }

    @Test
    public void destinationsFilteredAsTheDriverTypes() throws Exception {
        MapActivity map = login(d -> d.getJSONArray("dests").put(new JSONObject("{Name:'Bazaar'}"))); // a row with no price is left out
        map.menu71Click(null);
        DestListActivity dl = open(map, DestListActivity.class);
        // The adapter is set only after the list has loaded, so its presence is the wait.
        Host.waitFor(() -> dl.listView.getAdapter() != null);
        assertEquals(3, dl.listView.getCount());
        dl.searchE.setText("Rail");
        // The filter applies on each text change; the count is read straight after setText with no
        // idle.
        assertEquals(1, dl.listView.getCount());
        assertEquals("Railway station90,000", text(item(dl.listView, 0), R.id.nameT) + text(item(dl.listView, 0), R.id.cntT));
        dl.searchE.setText("Rails");
        assertEquals(0, dl.listView.getCount()); // no stale row left for a text nothing matches
        dl.searchE.setText("");
        assertEquals(3, dl.listView.getCount());
    }

    @Test
    public void reservationTakenAfterTheListScreenWasRecreated() throws Exception {
        MapActivity map = login(d -> row(d, "drivers", 0).put("Status", 1));
        map.menu10Click(null);
        // The controller is kept so the same screen can be recreated later.
        ActivityController<ReserveReportActivity> rc = Robolectric.buildActivity(ReserveReportActivity.class, next(map, ReserveReportActivity.class)).setup();
        done(rc.get().progDialog);
        shadowOf(rc.get().list).performItemClick(0);
        // The request code of the pending details start; the recreated screen's registry needs it
        // to route the result.
        int code = shadowOf(rc.get()).getNextStartedActivityForResult().requestCode;
        ReserveReportActivity rr;
        synchronized (Host.stub) { // as on a device, the result comes before the recreated list's reload can answer
            rr = rc.recreate().get(); // e.g. turned while the details are open
            // The result is dispatched with the code from before recreation, and the recreated
            // screen must still act on it.
            rr.getActivityResultRegistry().dispatchResult(code, Activity.RESULT_OK, null);
        }
        Host.waitFor(rr::isFinishing);
        assertEquals(7, row(Host.stub.data(), "reservations", 0).getInt("DriverID"));
    }

    /** The answers "none" (res -1) and "error" (res 0) on each report screen. */
    @Test
    public void reportsAnswerNoneAndError() throws Exception {
        // Empty services and dests lists make both screens get the "none" answer.
        MapActivity map = login(d -> { d.put("services", new JSONArray()); d.put("dests", new JSONArray()); });
        // Built without an intent; the screen shows its empty-list alert.
        done(Robolectric.buildActivity(ServiceReportActivity.class).setup().get().progDialog);
        assertEquals("سرويس برای نمايش وجود ندارد", alert());
        press(AlertDialog.BUTTON_POSITIVE);
        Robolectric.buildActivity(DestListActivity.class).setup();
        // The destination list reports "none" by a toast rather than an alert.
        Host.waitFor(() -> "تعرفه ای ثبت نشده است".equals(ShadowToast.getTextOfLatestToast()));
        // From here on, every request answers res 0.
        answer("{\"res\":0}");
        String err = map.getString(R.string.serverErrFull);
        for (Class<? extends Activity> c : Arrays.asList(ServiceReportActivity.class, ReserveReportActivity.class, IncomeActivity.class)) {
            Robolectric.buildActivity(c).setup();
            Host.waitFor(() -> err.equals(alert()));
            // Pressing dismisses the alert, so top() finds the next screen's alert and not this
            // one.
            press(AlertDialog.BUTTON_POSITIVE);
        }
        Robolectric.buildActivity(DestListActivity.class).setup();
        // The destination list shows the server error as a toast as well.
        Host.waitFor(() -> "اشکال در سرور-مجدد تلاش کنید".equals(ShadowToast.getTextOfLatestToast()));
    }
}
