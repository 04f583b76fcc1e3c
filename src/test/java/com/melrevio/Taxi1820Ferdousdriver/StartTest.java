/*
 * Robolectric tests of the start-of-day summary screen, the two ways the poller is started again,
 * and the launcher shortcut added on the first start. setUp and tearDown both call quiet(), so
 * each test begins and ends with DataService.closeApp set, and setUp gives each test its own
 * Application built by Host.device from Host.seed(). Tests that open StartActivity call
 * Host.parkWatchdog first. Results that arrive from background threads are awaited with
 * Host.waitFor instead of being asserted at once.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The day summary (StartActivity, `reportstart`), keeping the poller alive
 * (ReceiverCall, MapActivity.checkTask) and the home-screen shortcut on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The broadcast action that asks for the poller to be started again; the restore test expects
     * it sent with this package set and LocationService started in answer.
     */
    static final String RESTORE = "com.melrevio.Taxi1820Ferdousdriver";
    Application app;

    @Before
    public void setUp() throws Exception {
        quiet();
        app = Host.device(Host.seed());
    }

    @After
    public void tearDown() throws Exception {
        quiet();
    }

    /** Ends the app's loops (poller, one-minute watchdog), which spin here: SystemClock.sleep does not wait. */
    static void quiet() throws Exception {
        DataService.closeApp = true;
        // Setting the flag does not stop a loop at once; the 100 ms pause lets spinning threads
        // see it and end before the next device is built.
        Thread.sleep(100);
    }

    /** Logs in as the launcher does and opens the StartActivity that MapActivity starts next. */
    private StartActivity start() {
        Host.startLoggedIn(app);
        return Host.open(StartActivity.class);
    }


    @Test
    public void daySummaryIsFilledAndStartWorkClosesIt() {
        Host.parkWatchdog();
        StartActivity s = start();
        // The name is awaited first because the summary is filled in from a server answer, not at
        // creation; the other fields are read only once it has shown up.
        Host.waitFor(() -> text(s, R.id.nameT).equals("Reza Karimi"));
        assertEquals("Sedan White", text(s, R.id.cartypT));
        assertEquals("12 B 345 - 85", text(s, R.id.pelakT));
        // With the seed's CreditTyp the credit is an amount with thousands separators; the test
        // below covers the case where it is a date.
        assertEquals("250,000", text(s, R.id.creditT));
        assertEquals("1", text(s, R.id.dayCNTT)); // service 101, done today
        assertEquals("85,000", text(s, R.id.dayPriceT));
        assertEquals("0", text(s, R.id.cancelCNTT));
        // the picture /mc/pi/1001.png from the stub, through Picasso, which batches its results 200 ms later
        Host.waitFor(() -> {
            // Each round moves the main looper on by 250 ms, past Picasso's 200 ms batching,
            // before the drawable is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) s.findViewById(R.id.profileI)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        assertFalse(DataService.working);
        s.findViewById(R.id.startB).performClick();
        // Start work must both set the shared working flag and finish this screen.
        assertTrue(DataService.working && s.isFinishing());
    }

    @Test
    public void buttonsOpenTheReportsAndExitClosesTheApp() {
        Host.parkWatchdog();
        StartActivity s = start();
        int[] buttons = {R.id.svrreportB, R.id.creditB, R.id.incomeB};
        // Parallel to buttons: clicking buttons[i] must start opens[i], read in order from the
        // queue of started activities.
        Class<?>[] opens = {ServiceReportActivity.class, BalanceActivity.class, IncomeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            s.findViewById(buttons[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        s.findViewById(R.id.exitB).performClick();
        assertTrue(DataService.closeApp && s.isFinishing());
    }

    @Test
    public void creditByDateIsShownAsSentAndARefusedReplyIsAServerError() throws Exception {
        // The server's data is edited under its lock because request threads may read it at the
        // same time; CreditTyp 2 makes the credit field show the Expire date.
        synchronized (Host.stub) {
            Host.stub.data().getJSONArray("drivers").getJSONObject(0).put("CreditTyp", 2);
        }
        Host.parkWatchdog();
        StartActivity s = start();
        Host.waitFor(() -> text(s, R.id.creditT).equals("2099/12/31"));

        // Every later request carries this password, so the second StartActivity gets "false",
        // shows the server error dialog and leaves the name empty.
        DataService.pp = "not-the-password"; // the stub answers "false"
        StartActivity t = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && LoginTest.text(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.serverErr)));
        assertEquals("", text(t, R.id.nameT));
    }

    @Test
    public void restoreBroadcastOfAStoppedPollerStartsItAgain() throws Exception {
        // Without a login the poll task keeps looping, so it is still running when the restore
        // broadcast arrives.
        DataService.loggedIn = false; // the poller loops without posting
        ServiceController<LocationService> svc = Robolectric.buildService(LocationService.class).create();
        AsyncTask<?, ?, ?> poller = DataService.ast;
        app.sendBroadcast(new Intent(RESTORE));
        Host.idle();
        assertNull("a running poller is left as is", shadowOf(app).getNextStartedService());

        // Once the poll task has ended, destroying the service must send the restore broadcast and
        // LocationService must be started again.
        poller.cancel(true);
        Host.waitFor(() -> poller.getStatus() == AsyncTask.Status.FINISHED);
        svc.destroy();
        Host.idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(RESTORE, sent.get(sent.size() - 1).getAction());
        assertEquals("explicit, as Android 8+ needs for a manifest receiver", app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The broadcast count is kept so a destroy after closeApp can be shown to send none.
        int n = sent.size();
        DataService.closeApp = true; // the driver quit: no restore
        Robolectric.buildService(LocationService.class).destroy();
        assertEquals(n, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void watchdogStartsTheStoppedPollerAgain() {
        // A task built but never executed is not running; clearing cTask lets startLoggedIn start
        // a new watchdog, which should notice it and start LocationService.
        DataService.ast = new LocationService().new AddStringTask(null); // a poller that is not running
        DataService.cTask = null;
        Host.startLoggedIn(app);
        Host.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && i.getComponent().getClassName().equals(LocationService.class.getName());
        });
        DataService.closeApp = true;
        // Waiting for the watchdog to finish keeps its loop from running on into the next test.
        Host.waitFor(() -> DataService.cTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void shortcutIsAddedOnTheFirstStartOnly() {
        // The first start sends INSTALL_SHORTCUT and stores shAdded; the second start must send
        // none, so the count is still 1 afterwards.
        Robolectric.buildActivity(MapActivity.class).setup();
        Intent add = shortcuts(1);
        assertEquals(app.getString(R.string.app_namefa), add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MapActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(app.getSharedPreferences(DataService.ADDRESS, 0).getBoolean("shAdded", false));
        Robolectric.buildActivity(MapActivity.class).setup();
        shortcuts(1);
    }

    /**
     * Counts every INSTALL_SHORTCUT broadcast sent so far, asserts that count and returns the last
     * one, or null when there is none.
     */
    private Intent shortcuts(int count) {
        Intent last = null;
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) { n++; last = i; }
        assertEquals(count, n);
        return last;
    }
}
