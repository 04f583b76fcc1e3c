/*
 * Records microphone audio into one fixed file in the app's private files and uploads it as a
 * base64 form field. recClick toggles the recording, and stopRec finalizes and releases the
 * recorder. sendClick always stops first, so the file is complete, and then either warns that
 * nothing was recorded or starts voiceTask. voiceTask reads the file on a worker thread and posts
 * it. Back on the UI thread it dismisses the progress box and finishes or alerts, but only while
 * isInside says the screen is in the foreground.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a voice message with the microphone into the app's files and posts it to "voice".
 */
public class MsgVoiceActivity extends AppCompatActivity {

    /**
     * Non-null only between a successful start in recClick and the next stopRec; stopRec relies on
     * this null check to know whether there is anything to stop.
     */
    MediaRecorder recorder = null;
    /**
     * Decides whether the record button starts a new recording or stops the current one.
     */
    boolean recording = false;
    File voiceFile;
    TextView recordingT;
    AlertDialog progDialog;
    /**
     * True from onResume until onPause; the upload's reply handler uses it to skip finish, toasts
     * and alerts once the driver has left the screen.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_voice);
        init();
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }
    @Override
    protected void onDestroy() {
        // Stops before super so a recording still running when the screen goes away releases the
        // microphone; recordingT is already set by init, so hiding it here is valid.
        stopRec();
        super.onDestroy();
    }
    /**
     * A second press while recording only stops it; the next press after that starts over and
     * overwrites the same file.
     */
    public void recClick(View v) {
        if (recording) {
            stopRec();
            return;
        }
        try {
            // MediaRecorder needs this order: source, then format, then encoder and file, then
            // prepare before start; swapping steps makes it throw into the catch below.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            recordingT.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A failed prepare or start still holds native resources, so the recorder is released
            // and nulled; recording stays false and the indicator stays hidden.
            if (recorder != null) recorder.release();
            recorder = null;
            Toast.makeText(this, "امکان ضبط صدا وجود ندارد", Toast.LENGTH_LONG).show();
        }
    }
    public void sendClick(View v) {
        // Stopping first finalizes the container, so a send pressed mid-recording uploads what was
        // taken so far; a missing file or one of length 0 only gets the alert.
        stopRec();
        if (!voiceFile.exists() || voiceFile.length() == 0)
            DataService.showAlert(this, "صدا ضبط نشده است!", "ابتدا پيام صوتی خود را ضبط کنيد!", getString(R.string.ok), "", 0, null);
        else
            voiceTask();
    }
    public void backClick(View view) {
        finish();
    }
    private void init() {
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        recordingT = findViewById(R.id.recordingT);
        recordingT.setTypeface(DataService.Titr);
        recordingT.setText(R.string.recording);
        recordingT.setVisibility(View.GONE);
        // One fixed name, so each recording replaces the previous one.
        voiceFile = new File(getFilesDir(), "voice.3gp");
        // a message from an earlier visit is not sent again
        voiceFile.delete();
        progDialog = DataService.getProcessBox(this, Boolean.TRUE);
    }
    void stopRec() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when it got no valid data, for example when stopped
                // right after starting; the error is ignored so release and the state reset still
                // run.
                recorder.stop();
            } catch (Exception e) {}
            recorder.release();
            recorder = null;
        }
        recording = false;
        recordingT.setVisibility(View.GONE);
    }
    protected void voiceTask() {
        // Set for the length of the post and cleared on the UI thread when the reply is handled.
        DataService.noNotify = true;
        progDialog.show();
        // A new single-thread executor per send; the task shuts it down itself once the UI work is
        // queued.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // If reading or encoding fails, result stays empty and the reply is treated as a server error.
            String result = "";
            try {
                // The buffer is sized from the file length, and read may return fewer bytes than
                // asked, so the loop keeps reading until full or end of stream.
                byte[] data = new byte[(int) voiceFile.length()];
                FileInputStream in = new FileInputStream(voiceFile);
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) break;
                    n += r;
                }
                in.close();
                // Base64 output can contain '+', '/' and '=', which are URL-encoded so the form
                // body keeps them intact.
                result = DataService.post("voice", "id=" + DataService.idS + "&v=" + URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8"));
            } catch (Exception e) {
            }
            final String finalResult = result;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Success is judged only by the reply containing the text "true"; any other
                    // reply, including the empty one, leads to the server-error alert.
                    if (finalResult.contains("true")) {
                        if (isInside) {
                            finish();
                            Toast.makeText(this, getString(R.string.msg_send_voice), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } catch (Exception e) {}
            });
            // Shutting down lets the worker thread end; the runnable already handed to
            // runOnUiThread still runs.
            executor.shutdown();
        });
    }
}
