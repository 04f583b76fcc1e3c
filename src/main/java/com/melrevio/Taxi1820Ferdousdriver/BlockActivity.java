/*
 * Lets the driver block a passenger after a confirmation dialog, sending the typed description to
 * the server. sendClick reads the text field and asks for confirmation. On the positive answer,
 * upBlock posts the driver id, cuID and canceledCallID from DataService on a single-thread
 * executor, then handles the reply on the UI thread. isInside, kept by onResume and onPause,
 * decides whether a server error shows as a dialog or a toast.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockActivity extends AppCompatActivity {
    AlertDialog progDailog;
    /**
     * True only between onResume and onPause, so an error dialog is attempted only while this
     * screen is in the foreground.
     */
    boolean isInside = false;
    EditText desE;
    String des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);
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

    public void sendClick(View v) {
        // The description is read before the dialog opens, so upBlock sends the text as it was
        // when the button was tapped.
        des = desE.getText().toString().trim();
        DataService.showAlert(this, "بلاک کردن مسافر", "مطمئن به بلاک کردن مسافر هستيد؟", "بله", "خير", 0, which -> {
            // Only a callback value of 1 starts the request; any other answer just closes the
            // dialog.
            if (which == 1) {
                upBlock();
            }
        });
    }

    public void endClick(View v) {
        finish();
    }

    public void backClick(View v) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endB)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(DataService.Titr);
        desE = findViewById(R.id.desE);
        ((TextView) findViewById(R.id.msgT)).setTypeface(DataService.Titr);
        // Created once here; upBlock calls show() on it without a null check, so init must run
        // before any send.
        progDailog = DataService.getProcessBox(this, true);
    }

    protected void upBlock() {
        // Set while the request is in flight and cleared on the UI thread once the reply arrives.
        DataService.noNotify = true;
        progDailog.show();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String response = "";
            try {
                // Any exception is swallowed and leaves response empty, which fails the length
                // check below and takes the error branch.
                response = DataService.post("block", "id=" + DataService.idS + "&cu=" + DataService.cuID + "&cid=" + DataService.canceledCallID + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"));
            } catch (Exception ex) {
            }
            final String finalResponse = response;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDailog != null)
                    progDailog.dismiss();
                try {
                    // A reply under 3 characters or containing "false" is an error. Because this
                    // is tested first, a reply containing both "false" and "more" is reported as
                    // an error.
                    if (finalResponse.length() < 3 || finalResponse.contains("false")) {
                        if (isInside) {
                            DataService.showAlert(BlockActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(BlockActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                        }
                    } else if (finalResponse.contains("more")) {
                        Toast.makeText(BlockActivity.this, "امروز تعدادی زيادی مسافر بلاک کرده ايد. امکان بلاک کردن بيشتر وجود ندارد", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(BlockActivity.this, "مسافر در سرور بلاک شد و توسط مديريت بررسی خواهد شد", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception ignored) {
                }
            });
            // Shuts the executor down after the UI work is queued, so its single thread ends once
            // this task returns.
            executorService.shutdown();
        });
    }
}
