/*
 * Robolectric tests for ending a trip with EndSvrActivity against the Host stub. login rewrites
 * the seed so driver 7 is in state 4 with service 103 sent and under way, then keeps the stub's
 * service and driver rows for checks. open gives each screen a fresh copy of the on-board service.
 * The tests cover the fare rules through calcData, the service items menu, online payment, the
 * answers of the "endsvr" request and the refusals made before anything is sent.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.press;
import static com.melrevio.Taxi1820Ferdousdriver.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalTime;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The end of the trip, from the map in state 4 to `endsvr`, with the fare rules and answers it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EndSvrActivityTest {
    // alert titles of EndSvrActivity
    static final String CONFIRM = "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633", NO_PRICE = "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a",
            LOWER = "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", SOON = "\u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u06a9\u0648\u062a\u0627\u0647",
            FAR = "\u0641\u0627\u0635\u0644\u0647 \u0632\u06cc\u0627\u062f", NO_FIX = "\u0645\u0648\u0642\u0639\u06cc\u062a \u0646\u0627\u0645\u0634\u062e\u0635",
            LOW_CREDIT = "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u064a\u064a\u0646", PAID = "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0633\u0627\u0641\u0631",
            MAYBE = "\u0627\u062d\u062a\u0645\u0627\u0644 \u067e\u0631\u062f\u0627\u062e\u062a", ENDED = "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645";
    /**
     * svc and driver are the stub's own rows, read after each send; onBoard is the service the map
     * received at login.
     */
    JSONObject svc, driver, onBoard;

    /** Logs in as driver 7 with service 103 on board (driver Status 4), as the map does after a grab. */
    private ActivityController<MapActivity> login(String seed) throws Exception {
        // Driver Status 0 becomes 4, and call 5001 becomes Status 2, sent to driver 7 with Start
        // 0.
        ActivityController<MapActivity> map = Host.startLoggedIn(Host.device(seed
                .replace("\"Status\": 0, \"Device\": \"\"", "\"Status\": 4, \"Device\": \"\"")
                .replace("\"CallID\": 5001, \"Status\": 0,", "\"CallID\": 5001, \"Status\": 2, \"Sent\": [7], \"Start\": 0,")));
        DataService.closeApp = true; // ends MapActivity's checkTask, which spins here (SystemClock.sleep does not wait)
        // Payment and position start at 0; a position of 0,0 is what the refusals test uses for an
        // unknown position.
        DataService.Payment = DataService.lat = DataService.lng = 0;
        // Index 2 of services is the service these tests end, with SID 103.
        svc = Host.stub.data().getJSONArray("services").getJSONObject(2);
        driver = Host.stub.data().getJSONArray("drivers").getJSONObject(0);
        onBoard = DataService.service;
        return map;
    }

    private EndSvrActivity open() throws Exception {
        // Parsed from the text, so edits made on one screen do not leak into the copy the next
        // screen gets.
        DataService.service = new JSONObject(onBoard.toString());
        DataService.SID = 103;
        return started(Robolectric.buildActivity(EndSvrActivity.class).setup().get());
    }

    private static EndSvrActivity started(EndSvrActivity e) {
        // Waits until the progress dialog is gone, after the first load or after a reply.
        Host.waitFor(() -> !e.progDialog.isShowing());
        return e;
    }

    /** Presses endB or endCuB, confirms and waits for the answer. */
    private static void send(EndSvrActivity e, int button) {
        // The first click must bring up the confirmation, and the positive press sends the
        // request.
        e.findViewById(button).performClick();
        assertTrue(alert().startsWith(CONFIRM));
        press(DialogInterface.BUTTON_POSITIVE);
        started(e);
    }

    private static String alert() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // "" when no dialog is showing, otherwise the title and message joined by '|'.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                + "|" + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    private static int nowMin() {
        // Minutes since midnight, the unit the service's Start is compared in.
        return LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
    }

    @Test
    public void endsTripFromMapForCash() throws Exception {
        ActivityController<MapActivity> map = login(Host.seed());
        map.get().findViewById(R.id.bottonB1).performClick();
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        EndSvrActivity e = started(Robolectric.buildActivity(EndSvrActivity.class, next).setup().get());

        assertEquals("65000", text(e, R.id.priceE)); // BPrice 60000 + SPrice 5000
        assertTrue(text(e, R.id.msgPayT).contains("58,500")); // less the 10% discount
        e.findViewById(R.id.endB).performClick();
        // The confirmation shows the amount after the discount, written without a separator.
        assertTrue(alert().contains("58500"));
        send(e, R.id.endB);
        assertTrue(e.isFinishing());
        assertEquals(5, svc.getInt("Status"));
        assertEquals(65000, svc.getDouble("FinalPrice"), 0);
        // 10% of 65000 is 6500, and a cash trip lowers the credit from 250000 by that commission
        // to 243500.
        assertEquals(6500, svc.getDouble("Commission"), 0);
        assertEquals(0, svc.getInt("PayTyp"));
        assertEquals(243500, driver.getDouble("Credit"), 0);
        assertEquals(1, DataService.pageStatus);
        assertNull(DataService.service);
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void carType4SendsReceiver() throws Exception {
        login(Host.seed());
        // With car type 4 the receiver's name and mobile are sent and land in the service's Name
        // and Mobile.
        DataService.carType = 4;
        EndSvrActivity e = open();
        ((TextView) e.findViewById(R.id.geterNameE)).setText("Sara");
        ((TextView) e.findViewById(R.id.geterMobileE)).setText("9151112222");
        send(e, R.id.endB);
        assertEquals("Sara", svc.getString("Name"));
        assertEquals("9151112222", svc.getString("Mobile"));
    }

    @Test
    public void cashSendsMinutesAtConfirmation() throws Exception {
        login(Host.seed());
        DataService.settings.edit().putLong("svrmin", System.currentTimeMillis() / 1000 - 120).commit(); // a two-minute trip
        EndSvrActivity e = open();
        DataService.startTime -= 600; // ten minutes on the end screen
        send(e, R.id.endB);
        // Two minutes of trip plus ten on the end screen give 12.
        assertEquals(12, svc.getDouble("MinReal"), 0);
    }

    @Test
    public void fareFollowsTariff() throws Exception {
        login(Host.seed().replace("\"calcreal\": false", "\"calcreal\": true").replace("\"roundcnt\": 1000", "\"roundcnt\": 100")
                .replace("\"minPrice\": 1000", "\"minPrice\": 300"));
        // Sedan (1): 15000 covers 2 km, then 5000/km (4000/km for all past 2 km from 10 km on), 300/min, 500 per stop
        // minute, back +50%, night +20%. Van (2): 20000 covers 2 km, then the rate of the first tier whose limit >= km
        // (5:8000-15:7000-1000:6000), no minute charge, back +60%. Trip: 10 minutes. Flags: w return trip, n night,
        // s 5 stop minutes, r rial (unit 1000), 5 roundto500, d straight start-end distance, z calcreal off with price 0.
        Object[][] cases = {
                {1, 1500, "", 18000}, // under minKM: 15000 + 10 * 300
                {1, 6789, "", 41900}, // 15000 + 4.78 * 5000 + 3000
                {1, 12345, "", 59400}, // 15000 + 10.34 * 4000 + 3000 = 59360
                {2, 7000, "", 55000}, // 20000 + 5 * 7000
                {2, 7000, "w", 44000}, // 55000 / 2 * 1.6
                {1, 6789, "n", 50300}, // 41900 * 1.2 = 50280
                {1, 1500, "s", 20500}, // 18000 + 300 s / 60 * 500
                {1, 12345, "r", 59000},
                {1, 6789, "5", 42000}, // 41900: the hundreds digit 9 carries
                {1, 6660, "5", 41500}, // 41300: 3 becomes 5
                {1, 9000, "d", 18000}, // 555 m from the start point, not the 9 km driven
                {1, 1500, "z", 18000},
        };
        EndSvrActivity e = open();
        // Every case sets all flags again, so no flag set by one case carries into the next; the
        // message names the km and flag of a failing case.
        for (Object[] c : cases) {
            String f = (String) c[2];
            DataService.carType = (int) c[0];
            DataService.SKM = (int) c[1];
            DataService.isrial = f.equals("r");
            DataService.roundto500 = f.equals("5");
            DataService.directCalc = f.equals("d");
            DataService.calcreal = !f.equals("z");
            DataService.onZeroAddCalPrice = f.equals("z");
            // The night window starts at 0 only for case n and at 24 otherwise.
            DataService.carTypNightStart[0] = f.equals("n") ? 0 : 24;
            DataService.carTypNightEnd[0] = 0;
            // The current point is 0.005 degrees of latitude, about 555 m, north of the stored
            // start 31.0, 61.5.
            DataService.lat = 31.005;
            DataService.lng = 61.5;
            DataService.service.put("Willback", f.equals("w") ? 1 : 0).put("BPrice", f.equals("z") ? 0 : 60000).put("SPrice", f.equals("z") ? 0 : 5000);
            // svrmin 600 s ago makes the 10-minute trip, and stopmin of 300 s appears only in case
            // s.
            DataService.settings.edit().putLong("svrmin", System.currentTimeMillis() / 1000 - 600).putLong("stopmin", f.equals("s") ? 300 : 0)
                    .putString("startLat", "31.0").putString("startLng", "61.5").commit();
            e.calcData();
            assertEquals(c[1] + f, String.valueOf(c[3]), text(e, R.id.priceE));
        }
    }

    @Test
    public void serviceItemsChangeThePrice() throws Exception {
        // The discount becomes a fixed 3000 in place of 10%.
        login(Host.seed().replace("\"MoreDes\": \"10%\"", "\"MoreDes\": \"3000T\""));
        EndSvrActivity e = open();
        // Luggage +5000, Waiting +10%, Waiting off (/1.1), Luggage off
        int[][] steps = {{0, 70000}, {1, 77000}, {1, 70000}, {0, 65000}};
        for (int[] s : steps) {
            pick(e, s[0]);
            assertEquals(String.valueOf(s[1]), text(e, R.id.priceE));
            if (s[1] == 77000) assertEquals(" Luggage Waiting", text(e, R.id.desE));
            if (s[1] == 70000) assertTrue(text(e, R.id.msgPayT).contains("67,000")); // less the 3000 discount
        }
        DataService.service.put("Des", "Two bags Luggage"); // the centre added it already
        // The description already names Luggage, so picking it leaves 65000 and shows a single
        // toast.
        pick(e, 0);
        assertEquals("65000", text(e, R.id.priceE));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @SuppressWarnings("unchecked")
    private static void pick(EndSvrActivity e, int item) throws Exception {
        // The menu opens in its own window, so the newest root view is taken from
        // WindowManagerGlobal and descended through first children to its ListView.
        e.findViewById(R.id.serviceM).performClick();
        Host.idle();
        Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> roots = (List<View>) f.get(g);
        View v = roots.get(roots.size() - 1);
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        ((ListView) v).performItemClick(null, item, item);
        Host.idle();
    }

    @Test
    public void onlinePaymentThenCredit() throws Exception {
        login(Host.seed());
        synchronized (Host.stub) {
            // The stub service has 20000 already paid online, which this test expects to take off
            // the 65000 shown.
            svc.put("Payment", 20000);
        }
        EndSvrActivity e = open();
        assertEquals("45000", text(e, R.id.priceE));
        assertEquals(View.VISIBLE, e.findViewById(R.id.cuPayment).getVisibility());
        assertTrue(text(e, R.id.msgPayT).contains("38,500")); // (45000 + 20000) * 0.9 - 20000
        // The first send is answered with a reminder of the 20,000 paid online and the screen
        // stays open; the second send is accepted.
        send(e, R.id.endCuB);
        assertTrue(alert().startsWith(PAID) && alert().contains("20,000"));
        press(DialogInterface.BUTTON_POSITIVE);
        send(e, R.id.endCuB); // the driver insists
        assertTrue(e.isFinishing());
        assertEquals(45000, svc.getDouble("FinalPrice"), 0);
        assertEquals(1, svc.getInt("PayTyp"));
        // The 4500 commission is 10% of 45000, and both the online part and the credit payment are
        // added to the driver.
        assertEquals(250000 - 4500 + 20000 + 45000, driver.getDouble("Credit"), 0); // online payment and credit
    }

    @Test
    public void endsvrAnswers() throws Exception {
        login(Host.seed());
        // Paying gives the may-have-paid answer and keeps the screen open.
        svc.put("Paying", true);
        answer(MAYBE, false);
        svc.remove("Paying");
        Host.stub.data().getJSONObject("settings").put("svrmintime", 10);
        // A 10-minute minimum with a trip started now gives the too-short answer.
        svc.put("Start", nowMin());
        answer(SOON, true);
        Host.stub.data().getJSONObject("settings").put("svrmintime", 0);
        svc.put("Status", 5);
        answer(ENDED, true);
        svc.put("Status", 2);
        // A wrong password makes the reply unreadable, which shows the generic server error; the
        // right one is restored afterwards.
        DataService.pp = "wrong";
        answer(RuntimeEnvironment.getApplication().getString(R.string.serverErr), false); // an answer it cannot read
        DataService.pp = Host.PASSWORD;
        driver.put("Credit", 50000);
        assertTrue(answer(LOW_CREDIT, true).contains("50000"));
        // The low-credit answer shows the 50000 and sets pageStatus to 0.
        assertEquals(0, DataService.pageStatus);
        // The service is put back to Status 2 before the last run.
        svc.put("Status", 2);
        driver.put("Expire", "2000/01/01");
        assertFalse(answer(LOW_CREDIT, true).contains("50000")); // "static": the credit date has passed
    }

    /**
     * Opens a fresh screen, sends, checks that the alert title starts with the one expected,
     * dismisses it and checks whether the screen finished.
     */
    private String answer(String title, boolean finishes) throws Exception {
        EndSvrActivity e = open();
        send(e, R.id.endB);
        String a = alert();
        assertTrue(a, a.startsWith(title));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(finishes, e.isFinishing());
        return a;
    }

    @Test
    public void refusals() throws Exception {
        // nolowerpay forbids a lower price, and destDistance 100 requires ending within 100 m of
        // the destination.
        login(Host.seed().replace("\"nolowerpay\": false", "\"nolowerpay\": true").replace("\"destDistance\": 0", "\"destDistance\": 100"));
        EndSvrActivity e = open();
        Object[][] steps = { // lat, lng, Willback, price, reason, button, title
                {0.0, 0.0, 0, "65000", "", R.id.endB, NO_FIX},
                {31.005, 61.495, 0, "65000", "", R.id.endB, FAR}, // at the origin, 2.7 km from the destination
                {31.005, 61.495, 1, "", "", R.id.endB, NO_PRICE}, // a return trip ends at the origin
                {31.02, 61.52, 0, "0", "", R.id.endCuB, NO_PRICE},
                {31.02, 61.52, 0, "50000", "cheaper", R.id.endB, LOWER},
        };
        // Each step sets position, return flag, price and reason, then presses a button and
        // dismisses the expected refusal; the screen stays open.
        for (Object[] s : steps) {
            DataService.lat = (double) s[0];
            DataService.lng = (double) s[1];
            DataService.service.put("Willback", s[2]);
            ((TextView) e.findViewById(R.id.priceE)).setText((String) s[3]);
            ((TextView) e.findViewById(R.id.desE)).setText((String) s[4]);
            e.findViewById((int) s[5]).performClick();
            assertTrue(s[6] + " " + alert(), alert().startsWith((String) s[6]));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // A 10-minute minimum with Start two minutes ago is refused on the screen itself: it
        // finishes, while the stub service keeps Status 2.
        DataService.svrmintime = 10;
        DataService.service.put("Start", nowMin() - 2);
        e.findViewById(R.id.endB).performClick();
        assertTrue(alert().startsWith(SOON));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        assertEquals(2, svc.getInt("Status"));
    }
}
