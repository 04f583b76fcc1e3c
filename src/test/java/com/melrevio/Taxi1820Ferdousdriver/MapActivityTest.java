package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The launcher, with its permissions granted as a device grants them, shows the map and opens the login. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void startShowsMapAndOpensLogin() throws Exception {
        Host.device(Host.seed());

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        assertNotNull(((MapView) map.findViewById(R.id.map_view)).getController());
        assertEquals(View.VISIBLE, map.findViewById(R.id.sliderLy).getVisibility());
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Host.stub.stop();
    }

    /** An offline map type with no map file: the markers are not set up, and a fix must not stop the map. */
    @Test
    public void offlineMapWithoutItsFileTakesAFix() throws Exception {
        Host.device(Host.seed());
        DataService.mapType = "OFFLINE"; // as the map-type setting leaves it
        try {
            MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
            DataService.lat = 31.01;
            DataService.lng = 61.5;
            Thread.sleep(2500); // a round of the position timer (every 2 s)
            Host.idle();
            assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        } finally {
            DataService.mapType = "ONLINE";
            DataService.lat = DataService.lng = 0;
            Host.stub.stop();
        }
    }

    /** Without the right to draw over other apps: each answer to the overlay question goes on to the map and the login. */
    @Test
    public void overlayAnswersGoOnToMapAndLogin() throws Exception {
        Host.device(Host.seed());
        ShadowSettings.setCanDrawOverlays(false);

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Host.press(DialogInterface.BUTTON_NEGATIVE); // "no need": kept, and on to the map
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        map.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit().remove("noDrawOverlays").commit();
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Host.press(DialogInterface.BUTTON_POSITIVE); // OK: the overlay settings page
        Intent page = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        ShadowSettings.setCanDrawOverlays(true); // given there
        shadowOf(map).receiveResult(page, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        Host.stub.stop();
    }
}
