/*
 * Tests going ready from the map's button and off duty from its menu, against the dispatch stub,
 * checking DataService.pageStatus, the stub driver's Status and the map's title, toasts and
 * alerts. start seeds the stub and logs in through PositionPollTest.login, and closeMap ends that
 * session after each test. click and confirm wait for the map's progress dialog to close, so any
 * request's answer is handled before a test asserts.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Going ready and off duty from the map's button and menu, with each answer of `enter`. */
@RunWith(RobolectricTestRunner.class)
public class EnterTest {
    ActivityController<MapActivity> mc;
    MapActivity map;

    void start(int status) throws Exception {
        JSONObject seed = new JSONObject(Host.seed());
        // For status 3, the seed's third service gets Status 1 and a Sent list holding 7 before
        // login.
        if (status == 3) seed.getJSONArray("services").getJSONObject(2).put("Status", 1).put("Sent", new JSONArray().put(7));
        mc = PositionPollTest.login(seed, status);
        map = mc.get();
    }

    @After
    public void closeMap() {
        PositionPollTest.end(mc);
    }

    static JSONObject driver() throws Exception {
        // The stub's live data, so a test reads what the server actually stored after a request.
        return Host.stub.data().getJSONArray("drivers").getJSONObject(0);
    }

    /** Clicks and, when the click posts `enter`, lets its answer come back. */
    void click(int id) {
        map.findViewById(id).performClick();
        Host.idle();
        // A click that posts nothing leaves the dialog hidden, so this returns after one idle;
        // otherwise it waits at most 10 s.
        Host.waitFor(() -> !map.progDialog.isShowing());
    }

    /** The newest alert this test's map showed. */
    AlertDialog last() {
        List<AlertDialog> d = PositionPollTest.dialogs(map);
        // Throws if the map has shown no alert yet.
        return d.get(d.size() - 1);
    }

    String alert() {
        return PositionPollTest.text(last());
    }

    void confirm() {
        last().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.waitFor(() -> !map.progDialog.isShowing());
    }

    @Test
    public void goReadyFromButtonThenOffDutyFromMenu() throws Exception {
        start(0);
        assertEquals(View.VISIBLE, map.bottonB10.getVisibility());
        click(R.id.bottonB10);
        assertEquals(1, DataService.pageStatus);
        assertEquals(1, driver().getInt("Status"));
        assertEquals(map.getString(R.string.readyToSrv), map.titleT.getText().toString());
        assertEquals(View.GONE, map.bottonB10.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("آماده به کار"));
        click(R.id.menu9Lay);
        assertTrue(alert().contains("خارج از سرويس برويد"));
        confirm();
        assertEquals(0, DataService.pageStatus);
        assertEquals(0, driver().getInt("Status"));
        assertEquals("خارج از سرويس", map.titleT.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("مرخصی از سرويس"));
    }

    @Test
    public void readyRefusedOutOfServiceExpiredAndLowCredit() throws Exception {
        start(0);
        // Each row is a field, its value and the expected refusal, or null when the row only
        // undoes the last refusal's cause before the next row. For example, Block_Time an hour
        // ahead is refused, then reset to 0 before the past Expire is tried.
        Object[][] cases = {
                {"Block_Time", System.currentTimeMillis() / 1000 + 3600, "خارج از سرویس هستید"},
                {"Block_Time", 0, null}, {"Expire", "2020/01/01", "اعتبار شما منقضی شده است"},
                {"Expire", "2099/12/31", null}, {"Credit", 1000, "کمتر از مبلغ حداقل 50,000"}};
        for (Object[] c : cases) {
            // The stub answers on its own thread, so its data is changed under its lock.
            synchronized (Host.stub) { driver().put((String) c[0], c[1]); }
            if (c[2] == null) continue;
            click(R.id.menu9Lay);
            assertTrue(alert(), alert().contains((String) c[2]));
            // A refusal leaves the app and the server both at 0.
            assertEquals(0, DataService.pageStatus);
            assertEquals(0, driver().getInt("Status"));
        }
    }

    @Test
    public void offDutyRefusedWhileInService() throws Exception {
        start(3);
        assertEquals(3, DataService.pageStatus);
        click(R.id.menu9Lay);
        assertTrue(alert().contains("درحال سرويس دهی هستيد"));
        assertEquals(3, driver().getInt("Status"));
    }

    @Test
    public void offDutyDisabledByCentreOrRefusedByServer() throws Exception {
        start(1);
        // The flag is a static that outlives the test, so it is cleared before the next click.
        DataService.novacation = true;
        click(R.id.menu9Lay);
        assertTrue(alert().contains("توسط مرکز غيرفعال"));
        DataService.novacation = false;
        synchronized (Host.stub) { driver().put("Status", 2); } // the server has just given a service
        click(R.id.menu9Lay);
        confirm();
        // The app stays ready when the server refuses.
        assertEquals(map.getString(R.string.serverErrFull), alert());
        assertEquals(1, DataService.pageStatus);
    }
}
