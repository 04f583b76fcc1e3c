package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.text;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does, against a dispatch server that is already running, logs in with
 * the seeded driver and prints what the screens show. Not part of the test run (surefire's patterns
 * skip its name):  mvn -q test -Dtest=AppRun -Dip1=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        String ip1 = System.getProperty("ip1");
        assertNotNull("name the running dispatch server: -Dip1=HOST:PORT", ip1);
        Application app = Host.grant();
        Host.point(app, ip1);
        Host.parkWatchdog();

        MapActivity map = Host.startLoggedIn(app).get();
        Host.waitFor(() -> !text(map, R.id.drivernameT).isEmpty());
        System.out.println("dispatch server  " + ip1 + (DataService.loggedIn ? ", logged in as " + DataService.uu + " (driver " + DataService.id + ")" : ", not logged in"));
        System.out.println("Map      status: " + text(map, R.id.titleT) + " | button: " + text(map, R.id.bottonB10)
                + " | driver: " + text(map, R.id.drivernameT) + " | credit: " + text(map, R.id.driverDebtT)
                + " | toast: " + ShadowToast.getTextOfLatestToast());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> !text(start, R.id.nameT).isEmpty());
        System.out.println("Start    name: " + text(start, R.id.nameT) + " | car: " + text(start, R.id.cartypT)
                + " | plate: " + text(start, R.id.pelakT) + " | credit: " + text(start, R.id.creditT)
                + " | services today: " + text(start, R.id.dayCNTT) + " | income today: " + text(start, R.id.dayPriceT)
                + " | cancelled today: " + text(start, R.id.cancelCNTT));
        DataService.closeApp = true;
    }
}
