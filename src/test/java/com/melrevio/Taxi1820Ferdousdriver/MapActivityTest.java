package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher, with its permissions granted as a device grants them, shows the map and opens the login. */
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
}
