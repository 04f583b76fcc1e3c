package com.melrevio.Taxi1820Ferdousdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The centre's voice files, voice messages, call recordings and alarm tones. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Application app;
    File dir;

    @Before
    public void decoder() {
        // what the device's decoder does: every source given is a one-second sound; assets are told apart by offset
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void logOut() {
        DataService.closeApp = true; // ends the poll loops
        DataService.loggedIn = DataService.gotLogin = false;
    }

    ActivityController<MapActivity> login(String data) throws Exception {
        app = Host.device(data);
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit().putString("token", "kept").commit();
        dir = new File(Environment.getExternalStorageDirectory(), "map30voice");
        DataService.SID = 0;
        DataService.msgfile = "";
        DataService.cTask = null;
        ActivityController<MapActivity> map = Host.startLoggedIn(app);
        Host.endWatchdog();
        return map;
    }

    /** One round of LocationService's poll loop: closeApp bounds it to a single pos. */
    LocationService poll(LocationService service) {
        DataService.closeApp = true;
        if (service == null) return Robolectric.buildService(LocationService.class).create().get();
        service.onCreate(); // the same service polls again
        return service;
    }

    boolean playing(DataSource source) {
        for (ShadowMediaPlayer p : players)
            if (source.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    DataSource file(String name) {
        return DataSource.toDataSource(app, Uri.fromFile(new File(dir, name + ".wav")));
    }

    DataSource alarm(int n) throws Exception {
        AssetFileDescriptor a = app.getAssets().openFd("sound/alarm" + n + ".mp3");
        return DataSource.toDataSource(a.getFileDescriptor(), a.getStartOffset(), a.getLength());
    }

    /** The voice file holds what the server serves under /mc/uploads/. */
    boolean fetched(String name, String served) {
        try {
            byte[] f = Files.readAllBytes(new File(dir, name + ".wav").toPath());
            return f.length > 0 && Arrays.equals(f, Files.readAllBytes(Paths.get("stubs/files/uploads", served + ".wav")));
        } catch (Exception e) {
            return false;
        }
    }

    /** The seed with driver 7 in the given state, changed once more. */
    String seed(int status, String from, String to) throws Exception {
        String s = Host.seed().replace("\"Block_Des\": \"\", \"Status\": 0", "\"Block_Des\": \"\", \"Status\": " + status);
        assertTrue(s.contains(from));
        return s.replace(from, to);
    }

    @Test
    public void loginVoicesDownloadedAndPlayed() throws Exception {
        ActivityController<MapActivity> map = login(Host.seed());
        for (String v : new String[]{"1", "2", "welcome", "zone", "accept", "end"}) Host.waitFor(() -> fetched(v, "def/" + v));

        DataService.cTask = map.get().new checkTask(); // not started again on resume
        DataService.playVoice = 2; // back on the map after entering a zone
        map.pause().resume();
        Host.idle();
        assertTrue(playing(file("zone")));
    }

    @Test
    public void voiceKeptIsNotFetchedAgainAndMissingLeavesNoFile() throws Exception {
        File kept = new File(Environment.getExternalStorageDirectory(), "map30voice/accept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        login(seed(0, "\"voice\": [1, 2]", "\"voice\": [3, 1, 2]"));
        Host.waitFor(() -> fetched("1", "def/1") && fetched("end", "def/end"));
        assertFalse(new File(dir, "3.wav").exists()); // 3 is fetched before 1, end after accept
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void centreVoiceMessageFetchedPlayedAndToggled() throws Exception {
        MapActivity map = login(seed(0, "\"messages\": [", "\"messages\": [{\"DriverID\": 7, \"Body\": \"{\\\"msgfile\\\":\\\"m1\\\"}\"},")).get();
        View play = map.findViewById(R.id.play);
        assertEquals(View.GONE, play.getVisibility());
        poll(null);
        DataSource temp = DataSource.toDataSource(app, Uri.fromFile(new File(dir, "temp.wav")));
        Host.waitFor(() -> playing(temp));
        assertTrue(fetched("temp", "m1"));
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick(); // stops
        assertFalse(playing(temp));
        play.performClick(); // plays again
        Host.idle();
        assertTrue(playing(temp));

        // a message naming one of the centre's own voices plays the copy already downloaded
        Host.waitFor(() -> fetched("1", "def/1"));
        play.performClick();
        synchronized (Host.stub) {
            Host.stub.data().getJSONArray("messages").put(new JSONObject().put("DriverID", 7).put("Body", "{\"msgfile\":\"def/1\"}"));
        }
        poll(null);
        Host.waitFor(() -> playing(file("1")));
    }

    @Test
    public void callRecordingPlayedOrReportedMissing() throws Exception {
        // going to the passenger of 103 (call 5001, whose recording the centre has)
        MapActivity map = login(seed(3, "\"ID\": 103, \"CallID\": 5001, \"Status\": 0", "\"ID\": 103, \"CallID\": 5001, \"Status\": 1, \"Sent\": [7]")).get();
        assertEquals(3, DataService.pageStatus);
        View play = map.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        DataSource call = DataSource.toDataSource("http://" + DataService.IP1 + "/mc/uploads/5001.mp3");
        Host.waitFor(() -> playing(call));

        DataService.service.put("CallID", 5002); // a call the centre has no recording of
        play.performClick();
        Host.waitFor(() -> "\u0641\u0627\u06cc\u0644 \u0645\u06a9\u0627\u0644\u0645\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serviceAlarmsThenCentreVoice() throws Exception {
        // ready, so the offer 103 comes with the first poll; chat 1 is newer than the driver's last read
        login(seed(1, "\"voiceF\": \"\"", "\"voiceF\": \"end\""));
        Host.waitFor(() -> fetched("end", "def/end"));
        LocationService service = poll(null);
        Host.waitFor(() -> DataService.SID == 103);
        assertTrue(playing(alarm(1))); // the new offer
        assertTrue(playing(alarm(4))); // the chat signal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // both tones end

        synchronized (Host.stub) {
            Host.stub.data().getJSONArray("messages").put(new JSONObject().put("DriverID", 7).put("Body", "Please call the centre"));
        }
        poll(service);
        Host.waitFor(() -> playing(file("end"))); // the centre's voice for a text message
    }
}

