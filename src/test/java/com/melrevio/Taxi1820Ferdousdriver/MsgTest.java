/*
 * Robolectric tests that log driver 7 in against the stub server, drive the message, voice, chat,
 * block and notification screens by clicks, and then check both the screen and what the stub
 * holds. Each test starts with login, which seeds the stub, starts the map and drains the
 * activities started after login. The static helpers read the latest dialog, press its positive
 * button, and either copy or reach into the stub's JSON arrays. Copies are taken under the stub's
 * lock; writes to live rows must be wrapped in synchronized (Host.stub) by the caller.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import static com.melrevio.Taxi1820Ferdousdriver.Host.open;
import static com.melrevio.Taxi1820Ferdousdriver.Host.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Text and voice messages to the centre, chat, blocking a passenger, the centre's notifications. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {

    /** Leaves no login behind for a later test that starts the map without Host.device. */
    @After
    public void logout() {
        // Both flags are statics on DataService and outlive the test instance, so they are cleared
        // after every test in this class.
        DataService.loggedIn = DataService.gotLogin = false;
    }

    /** A device with the stub holding data, logged in as driver 7; returns the map. */
    static MapActivity login(String data) throws Exception {
        // ShadowMediaPlayer needs media info for each data source it plays, so a provider is set
        // before the map starts; 100 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the device plays the alarms
        Application app = Host.device(data);
        MapActivity map = Host.startLoggedIn(app).get();
        while (shadowOf(app).getNextStartedActivity() != null) ; // StartActivity, opened after the login
        Host.endWatchdog();
        return map;
    }

    /**
     * Used to resolve string resources that the screens' texts are compared against.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The title of the alert on screen, "" when none. */
    static String alert() {
        // Only a dialog that is still showing counts, so a dismissed alert reads as ""; callers
        // poll this with waitFor until it is non-empty.
        Dialog d = ShadowDialog.getLatestDialog();
        // The title is found by the AppCompat alertTitle id, so this reads androidx AlertDialogs
        // only; a dialog without that view ends in a NullPointerException.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString() : "";
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other kind fails the cast.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static JSONArray stub(String key) throws Exception {
        // The array is re-parsed from its text while the lock is held, so the caller gets a
        // snapshot that later server writes cannot change.
        synchronized (Host.stub) { return new JSONArray(Host.stub.data().getJSONArray(key).toString()); }
    }

    static JSONObject live(String key, int i) throws Exception {
        // Returns the stub's own row rather than a copy, so puts on it change what the server
        // serves.
        return Host.stub.data().getJSONArray(key).getJSONObject(i); // change inside synchronized (Host.stub)
    }

    @Test
    public void textMessageGoesToCentre() throws Exception {
        MapActivity map = login(Host.seed());
        map.findViewById(R.id.menu3Lay).performClick();
        MsgActivity m = open(MsgActivity.class);
        // Whitespace-only text counts as none: the send shows an alert and nothing reaches the
        // inbox.
        m.desE.setText("  ");
        m.findViewById(R.id.endB).performClick();
        assertEquals("متن وارد نشده است!", alert());
        assertEquals(3, m.listView.getAdapter().getCount()); // login's msgs
        // Picking item 1 puts its text, "Car broke down", in desE, and the append below extends
        // it.
        shadowOf(m.listView).performItemClick(1);
        m.desE.append(" \u06f1\u06f2 \u06fa"); // Persian digits go as ASCII, the letter after them stays
        m.findViewById(R.id.endB).performClick();
        // The screen finishes only after a successful send, so waiting for isFinishing also waits
        // for the upload.
        Host.waitFor(m::isFinishing);
        // The two Persian digits arrive as "12" and the letter after them is kept; the new message
        // is row 0 of the stub's inbox.
        assertEquals("Car broke down 12 \u06fa", stub("inbox").getJSONObject(0).getString("Msg"));
        assertEquals("پيام در سرور قرار گرفت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceMessageGoesToCentre() throws Exception {
        MapActivity map = login(Host.seed());
        // The rec view on the map opens the voice screen.
        map.findViewById(R.id.rec).performClick();
        MsgVoiceActivity v = open(MsgVoiceActivity.class);
        v.findViewById(R.id.sendB).performClick();
        assertEquals("صدا ضبط نشده است!", alert());

        v.findViewById(R.id.rec).performClick();
        // Pressing rec starts the MediaRecorder and shows the recording label.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(v.recorder).getState());
        assertEquals(View.VISIBLE, v.recordingT.getVisibility());
        // Starts with the AMR header "#!AMR\n" and includes negative and zero bytes, so the
        // byte-for-byte check below catches any change made on the way.
        byte[] sound = {'#', '!', 'A', 'M', 'R', '\n', 4, -1, 0, 63};
        Files.write(v.voiceFile.toPath(), sound); // what the microphone records
        // Kept so the real value can be restored for the retry.
        String pp = DataService.pp;
        DataService.pp = "changed elsewhere"; // the server refuses the driver
        v.findViewById(R.id.sendB).performClick();
        // The send runs in the background, so the test waits until the error alert appears.
        Host.waitFor(() -> !alert().isEmpty());
        assertEquals(app().getString(R.string.serverErr), alert());
        // On a server error the screen stays open and the stub holds no voice, so the same
        // recording can be sent again.
        assertFalse(v.isFinishing());
        assertEquals(0, stub("voices").length());

        // The alert is closed and pp restored before the second send of the same file.
        ok();
        DataService.pp = pp;
        v.findViewById(R.id.sendB).performClick(); // the recording is still there
        Host.waitFor(v::isFinishing);
        assertEquals(app().getString(R.string.msg_send_voice), ShadowToast.getTextOfLatestToast());
        String f = stub("voices").getJSONObject(0).getString("File");
        // The stub serves the upload at IP1 under uploads/ with the stored File name and ".wav".
        try (InputStream in = new URL("http://" + DataService.IP1 + "/mc/uploads/" + f + ".wav").openStream()) {
            // ISO-8859-1 maps each byte to one char and back, so the strings are equal only when
            // the bytes are.
            assertEquals(new String(sound, "ISO-8859-1"), new String(in.readAllBytes(), "ISO-8859-1"));
        }
    }

    /**
     * %d and %1$d both take the first argument: String.format(CHAT, 2) gives id 2, time '08:02'
     * and msg 'Traffic 2', all from driver 8, not the logged-in driver.
     */
    static final String CHAT = "{id:%d,DriverID:8,drivername:'Ali Ahmadi',date:'2024/01/15',time:'08:0%1$d',msg:'Traffic %1$d'}";

    @Test
    public void chatLoadsAndSends() throws Exception {
        MapActivity map = login(Host.seed());
        synchronized (Host.stub) {
            // Rows 2 and 3 are appended under the lock, as every write to stub data in these tests
            // is.
            for (int i = 2; i <= 3; i++) Host.stub.data().getJSONArray("chat").put(new JSONObject(String.format(CHAT, i)));
        }
        DataService.chatID = DataService.chatLastID = 2; // the driver has read up to message 2
        map.findViewById(R.id.menu5Lay).performClick();
        ChatActivity c = open(ChatActivity.class);
        Host.waitFor(() -> c.list.getAdapter() != null);
        // The seed's one chat row plus the two added gives three.
        assertEquals(3, c.list.getAdapter().getCount());
        assertEquals(1, c.list.getSelectedItemPosition()); // opened at message 2
        c.msgE.setText(" ok ");
        c.findViewById(R.id.sendB).performClick();
        // " ok " is refused as incomplete text and nothing is posted.
        assertEquals("متن ناقص", alert());
        c.msgE.setText("Road closed at the square");
        c.findViewById(R.id.sendB).performClick();
        // The list reloads after the send; four rows means the new message came back from the
        // stub.
        Host.waitFor(() -> c.list.getAdapter().getCount() == 4);
        // The posted row, index 3, carries the logged-in driver's name.
        assertEquals("Reza Karimi", stub("chat").getJSONObject(3).getString("drivername"));
        // After the send the input is cleared and both the in-memory chatID and the stored
        // "chatid" setting advance to the newest id, 4.
        assertEquals("", c.msgE.getText().toString());
        assertEquals(4, DataService.chatID);
        assertEquals(4, DataService.settings.getInt("chatid", 0));
    }

    @Test
    public void newerChatIdShowsBadge() throws Exception {
        MapActivity map = login(Host.seed());
        // Read up to id 1, and with no chat screen open a newer id is counted as unread instead of
        // reloading a screen.
        DataService.chatID = DataService.chatLastID = 1;
        DataService.chatActivity = null;
        synchronized (Host.stub) { Host.stub.data().getJSONArray("chat").put(new JSONObject(String.format(CHAT, 2))); }
        // After one poll the map shows the badge with one unread message.
        poll();
        TextView badge = map.findViewById(R.id.msgcount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        map.msg_list_click(null); // the chat button beside the badge
        ChatActivity c = open(ChatActivity.class);
        Host.waitFor(() -> c.list.getAdapter() != null);
        assertEquals(0, c.list.getSelectedItemPosition()); // opened at message 1, the first one
        // Opening the chat hides the badge and stores the newest id, 2, as read.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(2, DataService.settings.getInt("chatid", 0));
        // a newer message while the chat is open, past the map's 15 s repeat guard, reloads it instead
        java.lang.reflect.Field last = MapActivity.class.getDeclaredField("lastRMsgT");
        // The field is private, so it is made accessible before setLong.
        last.setAccessible(true);
        // Exactly 15000 ms back, so the guard has already passed when the next poll arrives.
        last.setLong(map, System.currentTimeMillis() - 15000);
        synchronized (Host.stub) { Host.stub.data().getJSONArray("chat").put(new JSONObject(String.format(CHAT, 3))); }
        poll();
        // The open chat grows to three rows and the badge stays hidden: the message is shown, not
        // counted.
        Host.waitFor(() -> c.list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void blockPassengerAfterCancel() throws Exception {
        login(Host.seed());
        DataService.cuID = 33; // the service offered before (103)
        DataService.canceledCallID = 5001;
        // Row 2 of services is 103; Status 4 with Sent [7] is the passenger's cancel as driver 7's
        // poll reports it.
        synchronized (Host.stub) { live("services", 2).put("Status", 4).put("Sent", new JSONArray("[7]")); }
        poll(); // the passenger cancelled
        // The cancel opens the block screen, which open() picks up.
        BlockActivity b = open(BlockActivity.class);
        b.desE.setText("Rude on the phone");
        b.findViewById(R.id.endCuB).performClick();
        // The block button asks for confirmation first, answered with ok().
        ok();
        Host.waitFor(b::isFinishing);
        // The stored block carries the customer id, the cancelled call and the typed reason.
        JSONObject bl = stub("blocks").getJSONObject(0);
        assertEquals(33, bl.getInt("CuID"));
        assertEquals(5001, bl.getInt("CallID"));
        assertEquals("Rude on the phone", bl.getString("Des"));
    }

    @Test
    public void blockAnswers() throws Exception {
        // With maxBlocksPerDay 0 the stub refuses any block as over the daily limit; replace needs
        // the exact spacing of the seed's JSON text.
        login(Host.seed().replace("\"maxBlocksPerDay\": 3", "\"maxBlocksPerDay\": 0"));
        DataService.cuID = 33;
        // Built directly rather than from the map, since these answers need no cancel first.
        BlockActivity b = Robolectric.buildActivity(BlockActivity.class).setup().get();
        b.findViewById(R.id.endCuB).performClick();
        ok();
        Host.waitFor(b::isFinishing); // more: too many today
        // The limit answer still closes the screen, with only a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("امروز تعدادی زيادی"));

        DataService.cuID = 0; // false
        BlockActivity b2 = Robolectric.buildActivity(BlockActivity.class).setup().get();
        b2.findViewById(R.id.endCuB).performClick();
        ok();
        // Unlike the limit answer, a cuID of 0 brings the server-error alert, keeps the screen
        // open and stores no block.
        Host.waitFor(() -> !alert().isEmpty());
        assertEquals(app().getString(R.string.serverErr), alert());
        assertFalse(b2.isFinishing());
        assertEquals(0, stub("blocks").length());
    }

    @Test
    public void notificationsAndEmptyState() throws Exception {
        MapActivity map = login(Host.seed());
        // menu62Lay opens the notification list.
        map.findViewById(R.id.menu62Lay).performClick();
        NotifyListActivity n = open(NotifyListActivity.class);
        // The list turns visible only once the data has loaded.
        Host.waitFor(() -> n.list.getVisibility() == View.VISIBLE);
        // Each item is title, body, and date and time (two spaces apart), one per line.
        assertEquals("New tariffs\nTariffs change next month.\n2024/01/01  09:00", n.list.getAdapter().getItem(0));
        assertEquals(View.GONE, n.placesDes.getVisibility());

        // With the stub's notifications emptied, the next open shows the empty state.
        synchronized (Host.stub) { Host.stub.data().put("notifications", new JSONArray()); }
        map.findViewById(R.id.menu62Lay).performClick();
        NotifyListActivity e = open(NotifyListActivity.class);
        // With the list hidden here, the progress dialog closing is what marks the end of loading.
        Host.waitFor(() -> !e.progDialog.isShowing());
        assertEquals(View.VISIBLE, e.placesDes.getVisibility());
        assertEquals(app().getString(R.string.notify_list_des), e.placesDes.getText().toString());
        assertEquals(View.GONE, e.list.getVisibility());
    }
}
