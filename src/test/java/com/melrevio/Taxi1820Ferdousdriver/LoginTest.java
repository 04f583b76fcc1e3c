package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** LoginActivity against the dispatch stand-in, and each answer of `login` the screen handles. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Application app;
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        StartTest.quiet();
        app = Host.device(Host.seed());
    }

    @After
    public void tearDown() {
        DataService.closeApp = true;
    }

    /** The launcher's way in: MapActivity loads the settings and opens LoginActivity. */
    private LoginActivity open() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        return login = Robolectric.buildActivity(LoginActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    private void type(String mobile, String pass) {
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.pass)).setText(pass);
        login.findViewById(R.id.signupB).performClick();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(DataService.ADDRESS, 0);
    }

    @Test
    public void signInIsRememberedAndTheNextStartLogsInByItself() {
        open();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
        type("09151234567", Host.PASSWORD); // the leading 0 is dropped
        Host.waitFor(login::isFinishing);
        assertTrue(DataService.loggedIn);
        assertEquals(Host.MOBILE, prefs().getString("m", ""));
        assertEquals(Host.PASSWORD, prefs().getString("p", ""));
        assertEquals(7, prefs().getInt("id", 0));
        assertEquals(50000, DataService.minCredit, 0); // and the settings of the answer are in DataService
        assertEquals(2, DataService.zoneList.size());

        DataService.loggedIn = DataService.gotLogin = false; // a new process
        DataService.uu = "";
        open();
        assertEquals(View.GONE, login.findViewById(R.id.signupL).getVisibility());
        Host.waitFor(login::isFinishing);
        assertTrue(DataService.loggedIn);
        assertEquals(Host.MOBILE, DataService.uu);
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndTheFormAgain() {
        open();
        type(Host.MOBILE, "secret8");
        String alert = text(alert(null));
        assertTrue(alert.contains(app.getString(R.string.loginfailTitle)));
        assertTrue(alert.contains(app.getString(R.string.loginfail)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
        assertFalse(DataService.loggedIn);
        assertEquals("", prefs().getString("m", ""));
    }

    @Test
    public void shortMobileOrPasswordIsRefusedOnScreenWithoutARequest() throws Exception {
        synchronized (Host.stub) {
            Host.stub.data().put("moved", "127.0.0.1:9"); // a login reaching the stub would move the app
        }
        String ip1 = prefs().getString("ip1", "");
        open();
        type("915123", Host.PASSWORD);
        assertEquals(View.VISIBLE, login.findViewById(R.id.mobErr).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.passEr).getVisibility());
        type(Host.MOBILE, "12345");
        assertEquals(View.GONE, login.findViewById(R.id.mobErr).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.passEr).getVisibility());
        Thread.sleep(300);
        Host.idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ip1, prefs().getString("ip1", ""));
    }

    @Test
    public void eachAnswerOfLogin() throws Exception {
        Host.remember(app, Host.MOBILE, Host.PASSWORD);
        open();
        Host.waitFor(login::isFinishing);
        JSONObject data = Host.stub.data(), d = data.getJSONArray("drivers").getJSONObject(0);
        String base = "http://" + prefs().getString("ip1", "");

        // -15: registered on another device: login failed, not the wrong-password text, the form again
        set(d, "Device", "another-phone");
        String alert = text(answer());
        assertTrue(alert.contains(app.getString(R.string.loginfailTitle)) && !alert.contains(app.getString(R.string.loginfail)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
        set(d, "Device", "");

        // -14: too old: the new-version text; OK opens the address the server gave
        set(data.getJSONObject("rules"), "minVersion", 20);
        assertTrue(text(ok(answer())).contains(app.getString(R.string.ErrNewVer)));
        assertEquals(base + "/mc/download/appDriver.apk", shadowOf(login).getNextStartedActivity().getDataString());
        assertFalse(DataService.closeApp);
        set(data.getJSONObject("rules"), "minVersion", 12);

        // -3: locked after many failed logins: OK closes the app
        set(d, "Fails", 5);
        ok(answer());
        assertTrue(DataService.closeApp && login.isFinishing());
        set(d, "Fails", 0);

        // blocked (Status -1): the reason is shown, not logged in, OK closes the app
        set(d, "Status", -1);
        set(d, "Block_Des", "unpaid debt");
        assertTrue(text(ok(answer())).contains(":unpaid debt"));
        assertFalse(DataService.loggedIn);
        assertTrue(DataService.closeApp);
        set(d, "Status", 0);

        // low credit: the minimum credit is shown; OK goes on logged in
        set(d, "Credit", 1000);
        assertTrue(text(ok(answer())).contains("50000"));
        assertTrue(DataService.loggedIn && login.isFinishing());
        // credit by date, run out: that date is shown instead
        set(d, "CreditTyp", 2);
        set(d, "Expire", "2020/01/02");
        assertTrue(text(ok(answer())).contains("2020/01/02"));
        set(d, "CreditTyp", 1);
        set(d, "Expire", "2099/12/31");
        set(d, "Credit", 250000);

        // a newer version on the server: yes downloads it from the server, the login goes on
        set(data.getJSONObject("settings"), "version", 15);
        ok(answer());
        assertEquals(base + "/mc/download/appDriver.apk", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(DataService.loggedIn && login.isFinishing());

        // {pp:HOST:PORT}: the server moved: HOST:PORT becomes ip1, OK closes the app
        set(data, "moved", "127.0.0.1:9");
        ok(answer());
        assertEquals("127.0.0.1:9", prefs().getString("ip1", ""));
        assertEquals("", prefs().getString("ip2", "x"));
        assertTrue(DataService.closeApp);
    }

    private static void set(JSONObject o, String key, Object value) throws Exception {
        synchronized (Host.stub) {
            o.put(key, value);
        }
    }

    /** A new LoginActivity logging in with the remembered credentials, and the alert it ends with. */
    private AlertDialog answer() {
        Dialog before = ShadowDialog.getLatestDialog();
        DataService.closeApp = DataService.loggedIn = false;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return alert(before);
    }

    private static AlertDialog alert(Dialog before) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog ok(AlertDialog a) {
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return a;
    }

    /** Every text the dialog shows: title, message and buttons. */
    static String text(Dialog d) {
        StringBuilder b = new StringBuilder();
        collect(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }
}
