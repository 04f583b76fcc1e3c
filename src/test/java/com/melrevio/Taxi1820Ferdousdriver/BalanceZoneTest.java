/*
 * Robolectric tests for the balance screen, top-up, withdrawal and the zone queue, run against the
 * Host stub server. Each test logs in through the shared helpers imported from ReportsTest. It
 * opens screens from the map menu, waits on their progress dialogs with done, and then checks both
 * the screen text and the stub's data rows. Settings and answers are edited in the stub under its
 * lock before the step they should affect.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.ReportsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The balance, its top-up and withdrawal, and the zone queue. */
@RunWith(RobolectricTestRunner.class)
public class BalanceZoneTest {
    /**
     * DataService keeps the login state in static fields, so they are cleared for the next test to
     * log in afresh.
     */
    @After
    public void logout() { DataService.loggedIn = DataService.gotLogin = false; }

    /**
     * Two card numbers used as withdrawal targets, and the alert text expected for an accepted
     * withdrawal.
     */
    static final String A = "6037991122334455", B = "5892101188776655", OK = "برداشت با موفقیت ثبت شد";

    /**
     * Row 0 of the stub's drivers, the driver the tests log in as.
     */
    static JSONObject me() throws Exception { return row(Host.stub.data(), "drivers", 0); }

    /**
     * Waits until the balance screen's progress dialog is done.
     */
    static void loaded(BalanceActivity b) { done(b.progDailog); }

    /**
     * Balance text and list row count joined into one string for a single comparison.
     */
    static String shown(BalanceActivity b) { return b.balanceT.getText() + " " + b.list.getCount(); }

    @Test
    public void balanceFiltersAndTopUpPageLeavesItUnpaid() throws Exception {
        MapActivity map = login(null);
        map.menu1Click(null);
        var bc = Robolectric.buildActivity(BalanceActivity.class, next(map, BalanceActivity.class)).setup();
        BalanceActivity ba = bc.get();
        loaded(ba);
        assertEquals("موجودی شما : 250,000 تومان 2", shown(ba));
        String got = "";
        // Each click moves the filter to its next state and reloads; three clicks cycle through
        // three labels with 3, 4 and 2 rows.
        for (int i = 0; i < 3; i++) {
            ba.onlySucT.performClick();
            loaded(ba);
            got += ba.onlySucT.getText() + " " + ba.list.getCount() + ",";
        }
        assertEquals("فقط پرداخت ها 3,همه موارد 4,موارد موفق 2,", got);
        ba.findViewById(R.id.bottonB3).performClick();
        // The preset button fills in 200000.
        assertEquals("200000", ba.priceE.getText().toString());
        ba.payStartClick(null);
        PayActivity pa = open(ba, PayActivity.class);
        // The page URL carries 2000000.0 for the 200000 entered, while the next test, with isrial
        // set, sends 15000 unchanged.
        assertEquals("http://" + DataService.IP1 + "/mc/pay/start.php?p=2000000.0&id=7&t=1", shadowOf(pa.webView).getLastLoadedUrl());
        // Resuming reloads; the page answered unpaid, so the top-up panel is hidden and the
        // balance stays 250,000.
        bc.pause().resume(); // back from the page, which answered unpaid
        loaded(ba);
        assertEquals(View.GONE, ba.payStartL.getVisibility());
        assertEquals("موجودی شما : 250,000 تومان 2", shown(ba));
    }

    @Test
    public void paymentRowsAndTopUpRules() throws Exception {
        // payinternal false sends the top-up to an outside ACTION_VIEW intent in place of
        // PayActivity, and CreditTyp 2 turns the balance header into a validity date.
        MapActivity map = login(d -> {
            d.getJSONObject("settings").put("payinternal", false).put("isrial", true);
            row(d, "drivers", 0).put("CreditTyp", 2);
        });
        map.menu1Click(null);
        BalanceActivity ba = open(map, BalanceActivity.class);
        // One initial load plus one for each of the two status clicks.
        for (int i = 0; i < 3; i++) {
            loaded(ba);
            if (i < 2) ba.statusClick(null);
        }
        assertEquals("تا تاريخ 2099/12/31 4", shown(ba));
        String[] want = {"پرداخت شده-8,500service 101", "رد شده-50,000برداشت به " + A, "ناموفق100,000ناموفق", "پرداخت شده200,000کد پيگيری بانکی : 884213"};
        for (int i = 0; i < 4; i++) {
            View r = item(ba.list, i);
            // The regex puts moneyStr after the first number, for example "-8,500service 101"
            // becomes "-8,500 " + moneyStr + "service 101", to match the status, price and ref
            // texts of each row joined.
            assertEquals("وضعيت : " + want[i].replaceFirst("(-?[0-9,]+)", "$1 " + DataService.moneyStr), text(r, R.id.statusT) + text(r, R.id.priceT) + text(r, R.id.refT));
        }
        ba.payClick(null);
        ba.priceE.setText("5000");
        ba.payStartClick(null);
        // 5000 is below the 10000 minimum, so no intent starts; 15000 then passes.
        assertEquals("حداقل مبلغ شارژ 10000 " + DataService.moneyStr + " است", alert());
        ba.priceE.setText("15000");
        ba.payStartClick(null);
        Intent web = next(ba, null);
        assertEquals(Intent.ACTION_VIEW + " http://" + DataService.IP1 + "/mc/pay/start.php?p=15000.0&id=7&t=1", web.getAction() + " " + web.getDataString());
    }

    /**
     * Opens the withdrawal panel, fills amount and card and submits; a confirmation dialog follows
     * unless a local check refuses first.
     */
    static void withdraw(BalanceActivity ba, String amount, String card) {
        ba.payableClick(null);
        ba.payablepriceE.setText(amount);
        ba.payableCardE.setText(card);
        ba.payableStartClick(null);
    }

    @Test
    public void withdrawalChecksEachAnswerAndSavedCards() throws Exception {
        MapActivity map = login(null);
        map.menu1Click(null);
        BalanceActivity ba = open(map, BalanceActivity.class);
        loaded(ba);
        // Refused before any confirmation: a non-number amount, one above the 200000 maximum, and
        // a 4-digit card.
        String[][] refused = {{"x", A, "حداقل مبلغ برداشت 20000"}, {"200001", A, "حداکثر مبلغ قابل برداشت 200000"}, {"30000", "6037", "شماره کارت"}};
        for (String[] r : refused) {
            withdraw(ba, r[0], r[1]);
            assertTrue(alert().startsWith(r[2]));
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // Rounds 0 and 1 succeed with cards A and B. Round 2 turns canReqPayment off and round 3
        // leaves a credit of 60000. Round 4 gets a stubbed {"res":0} and expects the generic
        // server error.
        String[] answers = {OK, OK, "Withdrawals are not allowed", "مانده حساب", map.getString(R.string.serverErrFull)};
        for (int i = 0; i < answers.length; i++) {
            synchronized (Host.stub) {
                Host.stub.data().getJSONObject("settings").put("canReqPayment", i != 2);
                me().put("Credit", i == 3 ? 60000 : 250000);
            }
            if (i == 4) answer("{\"res\":0}");
            withdraw(ba, "30000", i == 1 ? B : A);
            // The first press confirms the withdrawal; after the reply the result alert is checked
            // and the second press dismisses it.
            press(AlertDialog.BUTTON_POSITIVE);
            loaded(ba);
            assertTrue(alert().startsWith(answers[i]));
            synchronized (Host.stub) {
                me().put("Credit", 250000); // the reload after the alert sees something to withdraw again
            }
            press(AlertDialog.BUTTON_POSITIVE);
            loaded(ba);
        }
        JSONObject last = row(Host.stub.data(), "payments", 5);
        // The sixth payment row is the second accepted withdrawal, so B + -30000 gives
        // "5892101188776655-30000".
        assertEquals(B + -30000, last.getString("Ref") + last.getInt("PayPrice"));
        BalanceActivity again = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        // A fresh screen pre-fills the last card used and offers it first among the saved cards,
        // which settings keep in order of use, joined by '-'.
        assertEquals(B + B, again.payableCardE.getText().toString() + again.payableCardE.getAdapter().getItem(0));
        assertEquals(A + "-" + B, DataService.settings.getString("Card", ""));
    }

    /**
     * Opens the zone list from the map's fourth menu item and waits for it to load.
     */
    static Zone zone(MapActivity map) {
        map.menu4Click(null);
        Zone z = open(map, Zone.class);
        done(z.progDialog);
        return z;
    }

    /**
     * Clicks a row, confirms the dialog and waits for the request.
     */
    static void pick(Zone z, int row) {
        shadowOf(z.listView).performItemClick(row);
        press(AlertDialog.BUTTON_POSITIVE);
        done(z.progDialog);
    }

    /**
     * Each row as its name and count, followed by a comma.
     */
    static String rows(Zone z) {
        String s = "";
        for (int i = 0; i < z.listView.getCount(); i++) s += text(item(z.listView, i), R.id.nameT) + " " + text(item(z.listView, i), R.id.cntT) + ",";
        return s;
    }

    @Test
    public void zoneEnteredShowsThePlaceThenLeft() throws Exception {
        // Status 1 with a position near 31.01, 61.50, which this test expects to be accepted into
        // Center.
        MapActivity map = login(d -> row(d, "drivers", 0).put("Status", 1));
        DataService.lat = 31.01;
        DataService.lng = 61.50;
        Zone z = zone(map);
        assertEquals("در نوبت نيستيد Center 1,Airport 0,", z.balanceT.getText() + " " + rows(z));
        pick(z, 0);
        assertTrue(z.isFinishing());
        assertEquals("در نوبت ايستگاه قرار گرفتيد 1", ShadowToast.getTextOfLatestToast() + " " + me().getInt("Zone"));
        Zone in = zone(map);
        // In the queue the header names the zone, the driver's place 2 and the driver ahead; row 0
        // becomes the exit row, marked with "-".
        assertEquals("نوبت : ايستگاه Center  نوبت 2\n \n  قبلی: Ali Ahmadi", in.balanceT.getText().toString());
        assertEquals("خروج از نوبت -,Center 2,Airport 0,", rows(in));
        pick(in, 0);
        assertTrue(in.isFinishing());
        // Picking the exit row sets the stub driver's Zone back to 0.
        assertEquals("خروج از نوبت در سرور ثبت شد 0", ShadowToast.getTextOfLatestToast() + " " + me().getInt("Zone"));
    }

    @Test
    public void zoneEntryRefusals() throws Exception {
        MapActivity map = login(d -> row(d, "drivers", 0).put("Status", 1));
        Zone z = zone(map);
        String[] want = {"محدوده", "اعتبار شما پايين", "اتمام نيافته", "خارج از سرویس"};
        for (int i = 0; i < want.length; i++) {
            // Round 0 puts the driver at latitude 35, round 1 lowers the credit to 10000, and
            // rounds 2 and 3 set Status to 2 and 0; each round expects its own refusal.
            DataService.lat = i == 0 ? 35 : 31.01;
            DataService.lng = 61.50;
            synchronized (Host.stub) {
                me().put("Credit", i == 1 ? 10000 : 250000).put("Status", i < 2 ? 1 : i == 2 ? 2 : 0);
            }
            pick(z, 0);
            assertTrue(alert().contains(want[i]));
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // No refusal round put the driver into a zone.
        assertEquals(0, me().getInt("Zone"));
    }

    @Test
    public void leavingBarredAndMenuGuards() throws Exception {
        // noturnout with the driver already in zone 2 makes the exit row refuse; afterwards the
        // noEnterZone and expired flags stop the menu before the zone screen opens.
        MapActivity map = login(d -> { d.getJSONObject("settings").put("noturnout", true); row(d, "drivers", 0).put("Status", 1).put("Zone", 2); });
        Zone z = zone(map);
        shadowOf(z.listView).performItemClick(0); // the exit row
        assertTrue(alert().startsWith("قابليت خروج از نوبت"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!z.progDialog.isShowing() && !z.isFinishing());
        DataService.noEnterZone = true;
        map.menu4Click(null);
        assertTrue(alert().startsWith("امکان ورود به نوبت"));
        DataService.noEnterZone = false;
        DataService.expired = true;
        map.menu4Click(null);
        assertTrue(alert().contains("اتمام یافته"));
        DataService.expired = false;
    }
}
