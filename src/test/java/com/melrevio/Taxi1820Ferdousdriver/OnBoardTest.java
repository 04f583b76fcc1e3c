/*
 * Robolectric tests of the trip after an accept: calling the passenger or receiver, the navigation
 * intents, boarding, the stop and resume time kept in settings, and the refusals before boarding.
 * Each test logs in through OfferTest.start with service 103 patched, clicks map buttons, and
 * checks the started intent through OfferTest.started, the title and the stub's service row.
 * @After uses OfferTest.reset.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.alert;
import static com.melrevio.Taxi1820Ferdousdriver.Host.press;
import static com.melrevio.Taxi1820Ferdousdriver.Host.text;
import static com.melrevio.Taxi1820Ferdousdriver.OfferTest.started;
import static com.melrevio.Taxi1820Ferdousdriver.OfferTest.svc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The passenger on board (grab), stops, the call button and the navigation intents. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardTest {
    /**
     * Prefixes of what started() returns, action then data URI; the number or coordinates follow.
     */
    static final String CALL = "android.intent.action.CALL tel:", GEO = "android.intent.action.VIEW geo:0,0?q=";

    @After
    public void after() {
        OfferTest.reset();
    }

    @Test
    public void passengerBoardsThenStopsAndResumes() throws Exception {
        // Driver status 3 with 103 accepted: on the way to the passenger.
        ActivityController<MapActivity> c = OfferTest.start(3, "{Status:1}", "{}", "[]");
        MapActivity m = c.get();
        m.findViewById(R.id.topB).performClick();
        assertEquals(CALL + "09150002222", started(m));
        m.findViewById(R.id.navigationI).performClick();
        // Before boarding, navigation aims at the origin; once on board it aims at the
        // destination, 31.02, 61.52.
        assertEquals(GEO + "31.005,61.495", started(m));
        m.findViewById(R.id.bottonB1).performClick();
        // Boarding sets 103 to Status 2 in the stub; the request runs in the background, so the
        // test waits.
        Host.waitFor(() -> svc(103).optInt("Status") == 2);
        assertEquals("به سوی مقصد", text(m, R.id.titleT));
        m.findViewById(R.id.navigationI).performClick();
        assertEquals(GEO + "31.02,61.52", started(m));
        SharedPreferences p = DataService.settings;
        m.findViewById(R.id.bottonB2).performClick(); // stop
        assertEquals("حرکت", text(m, R.id.bottonB2));
        assertEquals("تماس با مسافر", text(m, R.id.topB));
        // stoptime is in seconds: moving it back 300 stands for five minutes, and the resume adds
        // the elapsed time to stopmin, so 300 to 302 allows for a slow run.
        p.edit().putLong("stoptime", p.getLong("stoptime", 0) - 300).commit(); // five minutes pass
        m.findViewById(R.id.bottonB2).performClick(); // on again
        assertEquals("توقف", text(m, R.id.bottonB2));
        long stop = p.getLong("stopmin", 0);
        assertTrue(stop >= 300 && stop <= 302);
        // A pause and resume keep page status 4, the on-board page.
        c.pause().resume();
        assertEquals(4, DataService.pageStatus);
        m.findViewById(R.id.bottonB2).performClick();
        p.edit().putLong("stoptime", p.getLong("stoptime", 0) - 60).commit();
        m.findViewById(R.id.bottonB2).performClick();
        // A second stop of 60 s adds to the total, so stopmin grows by 60 to 62.
        assertTrue(p.getLong("stopmin", 0) >= stop + 60 && p.getLong("stopmin", 0) <= stop + 62);
    }

    @Test
    public void refusalsBeforeBoardingThenTheOriginSaved() throws Exception {
        // Empty Mobile, fromDistance 300 and save_cu_pos on, so a position near the origin can be
        // saved as the new one.
        MapActivity m = OfferTest.start(3, "{Status:1,Mobile:''}", "{fromDistance:300,save_cu_pos:true}", "[]").get();
        m.findViewById(R.id.topB).performClick();
        assertEquals("شماره تماس مسافر نامشخص است", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.bottonB1).performClick();
        // With position 0,0 from start, boarding is refused for lack of a position.
        assertTrue(alert().contains("موقعیت شما را نیافته است"));
        DataService.lat = 31.1;
        DataService.lng = 61.6;
        m.findViewById(R.id.bottonB1).performClick();
        // Far from the origin, boarding is refused and the page stays at 3.
        assertTrue(alert().contains("فاصله شما از مبدا مسافر زیاد است"));
        assertEquals(3, DataService.pageStatus);
        DataService.lat = 31.0055;
        DataService.lng = 61.495;
        DataService.postCNT = 0;
        DataService.postPos(); // the poll that carries the position
        m.findViewById(R.id.bottonB1).performClick();
        press(AlertDialog.BUTTON_POSITIVE); // save this position as the origin
        Host.waitFor(() -> svc(103).optInt("Status") == 2);
        // The saved origin is the driver's position, not the seeded 31.005.
        assertEquals(31.0055, svc(103).optDouble("Fromlat"), 1e-9);
        assertEquals("به سوی مقصد", text(m, R.id.titleT));
    }

    @Test
    public void callTheReceiverOrTheSenderAndNavigateByMenu() throws Exception {
        // Status 2 with a phone number inside ToAddress: on board, so topB offers to call the
        // receiver.
        MapActivity m = OfferTest.start(4, "{Status:2,ToAddress:'Kowsar St. 09151112222'}", "{}", "[]").get();
        assertEquals("تماس با گیرنده", text(m, R.id.topB));
        m.findViewById(R.id.topB).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Yes calls the number found in ToAddress; no calls the passenger's Mobile.
        assertEquals(CALL + "09151112222", started(m));
        m.findViewById(R.id.topB).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CALL + "09150002222", started(m));
        View nav = m.findViewById(R.id.navigationI);
        nav.performLongClick();
        Host.idle();
        OfferTest.menu(m).performItemClick(null, 2, 0); // the second destination: none
        assertEquals("موقعیت مورد نظر برای این سرویس ثبت نشده است", ShadowToast.getTextOfLatestToast());
        nav.performLongClick();
        Host.idle();
        // Item 0 is the origin, opened with a geo intent.
        OfferTest.menu(m).performItemClick(null, 0, 0);
        assertEquals(GEO + "31.005,61.495", started(m));
    }
}
