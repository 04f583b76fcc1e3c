/*
 * Covers the map's credit line and block countdown, settings, the password change, the about
 * screen and the walk-in service menu against the stub. It reuses MsgTest's static helpers for
 * logging in, reading alerts and reaching stub data. driver edits the live driver row under the
 * stub's lock, and debt reruns checkDebt and waits for an exact line, so each check follows its
 * stub edit. Settings are read only after SettingActivity is destroyed, since they are kept when
 * the screen is left. The static login flags are cleared after each test.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.open;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.alert;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.app;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.live;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.login;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.ok;
import static com.melrevio.Taxi1820Ferdousdriver.MsgTest.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The map's credit line and block countdown, settings and password, the about screen and the walk-in service. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @After
    public void logout() {
        // DataService's statics outlive each test, so the next one starts logged out.
        DataService.loggedIn = DataService.gotLogin = false;
    }

    static void driver(String key, Object v) throws Exception {
        // Edits the stub's live first driver row under its monitor, so later requests see the new
        // value.
        synchronized (Host.stub) { live("drivers", 0).put(key, v); }
    }

    static void debt(MapActivity map, String line) {
        TextView t = map.findViewById(R.id.driverDebtT);
        // Asks the server again; the wait compares the whole line, so only the exact expected text
        // passes.
        map.checkDebt();
        Host.waitFor(() -> line.equals(t.getText().toString()));
    }

    @Test
    public void creditLineAndBlockCountdown() throws Exception {
        // Exact string replace on the seed adds a block reason and a centre message; it changes
        // nothing unless the seed holds that exact fragment.
        String seed = Host.seed().replace("\"Block_Des\": \"\",", "\"Block_Des\": \"Late twice\", \"msg\": \"Pay before Friday\",");
        MapActivity map = login(seed); // its resume asks checkdept
        TextView line = map.findViewById(R.id.driverDebtT);
        // Waits until the first answer has filled the credit line.
        Host.waitFor(() -> line.getText().length() > 0);
        // 250,000 is shown with thousands separators and a trailing space.
        assertEquals("اعتبار : 250,000 ", line.getText().toString());
        assertEquals("Reza Karimi", ((TextView) map.findViewById(R.id.drivernameT)).getText().toString());
        assertEquals("اعتبار", alert()); // the centre's msg, on the first answer only
        ok();

        driver("Credit", -30000);
        // Block_Time is in epoch seconds, 600 seconds ahead of now.
        driver("Block_Time", System.currentTimeMillis() / 1000 + 600);
        // A credit of -30000 is shown as 30,000 followed by the debtor word.
        debt(map, "اعتبار : 30,000 بدهکار");
        // alert() gives an empty string on this later answer.
        assertEquals("", alert());
        assertEquals(View.VISIBLE, map.findViewById(R.id.blockL).getVisibility());
        TextView timer = map.findViewById(R.id.blockTimerT);
        Host.waitFor(() -> timer.getText().length() > 0);
        // The countdown must read 10:00 through 10:05; the failure message shows the actual text.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("10:0[0-5]"));
        map.findViewById(R.id.blockL).performClick();
        // Clicking the block layout shows an alert ending with the block reason from the seed.
        assertTrue(Host.alert().endsWith("Late twice"));
    }

    @Test
    public void creditLineAnswers() throws Exception {
        MapActivity map = login(Host.seed());
        TextView line = map.findViewById(R.id.driverDebtT);
        Host.waitFor(() -> line.getText().length() > 0);
        driver("Credit", 0);
        // A zero credit is shown without the debtor word.
        debt(map, "اعتبار : 0");
        driver("CreditTyp", 2);
        // CreditTyp 2 switches the line to an expiry date; the far-future date leaves expired
        // false.
        debt(map, "اعتبار تا : 2099/12/31");
        assertFalse(DataService.expired);
        driver("Expire", "2020/01/01");
        debt(map, "اعتبار تا : 2020/01/01");
        // A past Expire sets DataService.expired, and the line turns red.
        assertTrue(DataService.expired);
        assertEquals(Color.RED, line.getCurrentTextColor());
        driver("err_Des", "Account under review");
        // A non-empty err_Des replaces the whole line.
        debt(map, "Account under review");
    }

    @Test
    public void settingsSavedOnLeavingAndUpdateLink() throws Exception {
        MapActivity map = login(Host.seed());
        map.findViewById(R.id.menu6Lay).performClick();
        // The settings screen's intent is taken from the application's shadow.
        Intent i = shadowOf(app()).getNextStartedActivity();
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class, i).setup();
        SettingActivity s = sc.get();
        CheckBox remainOn = s.findViewById(R.id.remainOn), chatSound = s.findViewById(R.id.chatSound);
        assertFalse(remainOn.isChecked());
        assertTrue(chatSound.isChecked());
        remainOn.performClick();
        // Both boxes flip: remainOn becomes true and chatSound false.
        chatSound.performClick();

        s.findViewById(R.id.updateB).performClick();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The update link is built from IP1 and opened with ACTION_VIEW.
        assertEquals("http://" + DataService.IP1 + "/mc/download/appDriver.apk", view.getDataString());

        s.backClick(null);
        // The settings are read only after the screen is destroyed, since leaving is what saves
        // them.
        sc.pause().stop().destroy();
        assertTrue(DataService.settings.getBoolean("remainOn", false));
        assertFalse(DataService.settings.getBoolean("chatSound", true));
    }

    /** Leaves the settings with "chat sound" as given; then another driver's chat line comes with a poll: whether its tone plays. */
    static boolean chatToneAfter(MapActivity map, boolean sound, int line) throws Exception {
        map.findViewById(R.id.menu6Lay).performClick();
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        CheckBox chatSound = sc.get().findViewById(R.id.chatSound);
        // Clicks only when the box differs from the wanted state, so the helper works whatever the
        // saved state was.
        if (chatSound.isChecked() != sound) chatSound.performClick();
        sc.pause().stop().destroy();
        // String.format puts the line number into MsgTest.CHAT before the row is added to the
        // stub's chat.
        synchronized (Host.stub) { Host.stub.data().getJSONArray("chat").put(new JSONObject(String.format(MsgTest.CHAT, line))); }
        // A non-null mp on the poll result means the tone was played.
        return Host.poll().mp != null;
    }

    @Test
    public void chatSoundChoiceHoldsFromLeaving() throws Exception {
        MapActivity map = login(Host.seed());
        assertFalse(chatToneAfter(map, false, 2));
        assertTrue(chatToneAfter(map, true, 3)); // no restart between
    }

    @Test
    public void passwordChangeAndNextLogin() throws Exception {
        MapActivity map = login(Host.seed());
        map.findViewById(R.id.menu6Lay).performClick();
        SettingActivity s = open(SettingActivity.class);
        s.findViewById(R.id.passwordchangeB).performClick();
        PasswordActivity p = open(PasswordActivity.class);
        // Refused inputs in turn: a wrong old password, a five-character new one, and a repeat
        // that does not match; title holds the alert expected for each.
        String[][] refused = {{"secret8", "newpass8", "newpass8"}, {"secret7", "new55", "new55"}, {"secret7", "newpass8", "newpass9"}};
        int[] title = {R.string.prvpass, R.string.newpass, R.string.irrpass};
        for (int k = 0; k < 3; k++) {
            type(p, refused[k]);
            assertEquals(app().getString(title[k]), alert());
            // Closes each alert before the next attempt.
            ok();
        }
        type(p, new String[]{"secret7", "newpass8", "newpass8"});
        // The screen finishes once the change is accepted.
        Host.waitFor(p::isFinishing);
        assertEquals(app().getString(R.string.passwordch), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass8", stub("drivers").getJSONObject(0).getString("Password"));

        DataService.loggedIn = false; // the next start logs in with what was remembered
        // Clears the held username and password, so the login must use the remembered values,
        // which must now hold newpass8.
        DataService.uu = DataService.pp = "";
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.waitFor(l::isFinishing);
        assertTrue(DataService.loggedIn);
        assertEquals("newpass8", DataService.pp);
    }

    static void type(PasswordActivity p, String[] t) {
        int[] ids = {R.id.prvPassE, R.id.newPassE, R.id.irrPassE};
        // Fills the old, new and repeat fields in that order, then sends.
        for (int k = 0; k < 3; k++) ((EditText) p.findViewById(ids[k])).setText(t[k]);
        p.findViewById(R.id.sendB).performClick();
    }

    @Test
    public void aboutWhenOwnServiceOff() throws Exception {
        MapActivity map = login(Host.seed());
        map.findViewById(R.id.menu7Lay).performClick();
        About a = open(About.class);
        // With ownsvr false in the seed, menu7 opens About showing aboutDes.
        assertEquals(app().getString(R.string.aboutDes), ((TextView) a.findViewById(R.id.msgT)).getText().toString());
    }

    @Test
    public void ownServiceWhenSet() throws Exception {
        // Turning ownsvr on in the seed text relabels menu7.
        MapActivity map = login(Host.seed().replace("\"ownsvr\": false", "\"ownsvr\": true"));
        assertEquals("سرويس حضوری", ((TextView) map.findViewById(R.id.menu7T)).getText().toString());
        map.findViewById(R.id.menu7Lay).performClick();
        ok(); // confirm
        Host.waitFor(() -> "خارج از سرویس".equals(alert())); // off duty: outofservice
        ok();
        assertNull(shadowOf(app()).getNextStartedActivity()); // no About

        // Status 1 makes the driver available, so the confirmed walk-in service is now registered.
        driver("Status", 1);
        map.findViewById(R.id.menu7Lay).performClick();
        ok();
        Host.waitFor(() -> "سرويس حضوری در سرور ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        // The new service is row 4 of the stub's services, with Typ 2 and this driver's ID 7.
        JSONObject s = stub("services").getJSONObject(4);
        assertEquals(2, s.getInt("Typ"));
        assertEquals(7, s.getInt("DriverID"));
    }
}
