/*
 * Shows the driver the centre's notifications. onCreate shows the placeholder text and starts
 * loadNotify, which posts "notify" on a worker thread. The reply is parsed on the UI thread: res 1
 * hands the array "r" to showList, res -1 shows an empty list, and any other value or an
 * unreadable reply raises the server-error alert. showList turns each object into a three-line row
 * and switches between the list and the placeholder depending on whether any row was built.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the centre's notifications ("notify"): title, text and date of each.
 */
public class NotifyListActivity extends AppCompatActivity {
    public ListView list;
    TextView placesDes;
    /**
     * Backs the adapter; it is cleared at each showList, so rows never pile up across loads.
     */
    ArrayList<String> nList = new ArrayList<>();
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_list);
        init();
        loadNotify();
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        placesDes.setTypeface(DataService.Titr);
        placesDes.setText(R.string.notify_list_des);
        list = findViewById(R.id.list);

        // The placeholder is visible and the list hidden until a reply with at least one row
        // arrives.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * Entries that are not objects are skipped, and missing fields read as "" through optString.
     * For example {"Title":"T","Body":"B"} becomes "T\nB\n  ".
     */
    public void showList(JSONArray r) {
        nList.clear();
        for (int i = 0; i < r.length(); i++) {
            JSONObject jo = r.optJSONObject(i);
            if (jo == null) continue;
            nList.add(jo.optString("Title") + "\n" + jo.optString("Body") + "\n" + jo.optString("Date") + "  " + jo.optString("Time"));
        }
        // No usable entry, including an empty array, leaves the placeholder text in place of an
        // empty list.
        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new ArrayAdapter<>(this, R.layout.row_simple, nList));
        } else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    protected void loadNotify() {
        // Set while the request runs and cleared when the reply is handled.
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String resp = DataService.post("notify", "id=" + DataService.idS);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                try {
                    // Only the text from the first '{' to the last '}' is parsed, so text around
                    // the JSON is tolerated; a reply without a '{' makes substring throw, which
                    // leads to the alert in the catch.
                    JSONObject jrsp = new JSONObject(resp.substring(resp.indexOf("{"), resp.lastIndexOf("}") + 1));
                    // res -1 means there is nothing to show and is not treated as an error.
                    if (jrsp.getInt("res") == 1)
                        showList(jrsp.getJSONArray("r"));
                    else if (jrsp.getInt("res") == -1)
                        showList(new JSONArray());
                    else
                        DataService.showAlert(this, getString(R.string.serverErr),
                                getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } catch (Exception e) {
                    // Also reached when res is 1 but "r" is missing or not an array.
                    DataService.showAlert(this, getString(R.string.serverErr),
                            getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            // Ends the worker thread after the UI work is queued.
            executor.shutdown();
        });
    }
}
