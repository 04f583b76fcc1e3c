/*
 * Loads the services open for reservation from the server, lists them and lets the driver reserve
 * one. loadReport posts "reportreserve" on a background thread and passes a res==1 reply to
 * showList. showList stores the array in svrList and fills nList for the adapter. A tap records
 * the position in selected and opens ServiceShowActivity with "needok" set. An OK result sends
 * that entry's ID to doReserve, which posts "doreserve" and then closes the screen, shows an alert
 * or reloads the list. svrList and selected are kept in the instance state.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveReportActivity extends AppCompatActivity {
    public ImageView im;
    public ListView list;
    TextView placesDes;
    /**
     * Holds one label per svrList entry, in the same order. The adapter counts its rows from this
     * list but getView reads svrList by position, so the two sizes must match.
     */
    ArrayList<String> nList = new ArrayList<>();
    AlertDialog progDialog;
    ActivityResultLauncher<Intent> ResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the window can show over the lock screen and turn the
        // display on as soon as it appears.
        allowOnLockScreen();
        setContentView(R.layout.activity_reservereport);
        init();
        // Registered in onCreate because a result launcher must be registered before the activity
        // starts. On RESULT_OK it reserves the entry at `selected`, which the list click sets just
        // before launching; both it and the list outlive a recreation of this screen. A JSON error
        // skips the request without any message.
        ResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        try {
                            doReserve(svrList.getJSONObject(selected).getInt("ID"));
                        } catch (JSONException e) {
                        }
                    }
                });
        // The restored array is not displayed. It only lets a pending result find its entry.
        // loadReport below still fetches fresh data and replaces svrList on success. A malformed
        // saved string leaves svrList null and selected at 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("svrList")) try {
            svrList = new JSONArray(savedInstanceState.getString("svrList"));
            selected = savedInstanceState.getInt("selected");
        } catch (JSONException e) {
        }
        loadReport();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // svrList is null until the first successful load. In that case nothing is stored, and the
        // containsKey check in onCreate skips the restore.
        if (svrList != null) outState.putString("svrList", svrList.toString());
        outState.putInt("selected", selected);
    }

    private void allowOnLockScreen() {

        // From API 27 the activity's own methods do this. Older releases need the matching window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void backClick(View view) {
        finish();
    }

    public void refreshClick(View view) {
        loadReport();
        // The toast appears at once, before any reply, because loadReport returns as soon as it
        // has started its background work.
        Toast.makeText(this, "بارگذاری مجدد انجام شد", Toast.LENGTH_SHORT).show();
    }


    private void init() {
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);

        im = findViewById(R.id.imaaI);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Titr);

        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);

        progDialog = DataService.getProcessBox(this, true);
    }

    JSONArray svrList;

    public void showList(JSONArray svr) {
        // The adapter and the click handler both read svrList directly, so it must be set before
        // the adapter is created.
        svrList = svr;
        nList.clear();
        for (int i = 0; i < svrList.length(); i++) {
            try {
                // An entry that cannot be read still adds "-", which keeps exactly one label per
                // entry.
                nList.add(svrList.getJSONObject(i).getString("Name"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }

        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            list.setAdapter(new IconicAdapter());
            // selected must be set before launching, because the result callback reads it to
            // choose the entry to reserve. A JSON failure here is rethrown as an unchecked
            // exception.
            list.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    selected = position;
                    Intent i = new Intent(this, ServiceShowActivity.class);
                    Bundle b = new Bundle();
                    b.putString("svr", svrList.getJSONObject(position).toString());
                    b.putBoolean("needok", true);
                    i.putExtras(b);
                    ResultLauncher.launch(i);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        } else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    int selected = 0;
    /**
     * Limits the no-services alert to once per instance of this screen, however often the list is
     * reloaded.
     */
    boolean msgShowed = false;

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ReserveReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // super.getView fills nameT from nList. The lines below then overwrite it with text
            // built from the JSON entry.
            View row = super.getView(position, convertView, parent);
            TextView tv = row.findViewById(R.id.nameT);
            try {
                JSONObject jo = svrList.getJSONObject(position);
                if (jo.isNull("Name"))
                    tv.setText("مسافر : حضوری");
                else
                    tv.setText("مسافر : " + jo.getString("Name"));
                tv.setTypeface(DataService.Titr);
                tv = row.findViewById(R.id.addressT);
                tv.setTypeface(DataService.Titr);
                if (jo.isNull("FromAddress")) {
                    tv.setVisibility(View.GONE);
                } else {
                    // recycled rows may have been hidden before
                    tv.setVisibility(View.VISIBLE);
                    // ToAddress takes precedence over DestName. With neither present, only the
                    // origin line is shown.
                    if (jo.isNull("ToAddress"))
                        if (jo.isNull("DestName"))
                            tv.setText("    از : " + jo.getString("FromAddress"));
                        else
                            tv.setText("    از : " + jo.getString("FromAddress") + "\n\n    به : " + jo.getString("DestName"));
                    else
                        tv.setText("    از : " + jo.getString("FromAddress") + "\n\n    به : " + jo.getString("ToAddress"));
                }
                // kmT is always hidden in this screen.
                row.findViewById(R.id.kmT).setVisibility(View.GONE);
                tv = row.findViewById(R.id.priceT);
                // A missing base price shows "0". Otherwise BPrice plus any SPrice is rounded
                // before formatting, e.g. 1200.4 + 300.3 = 1500.7 shows 1501.
                if (jo.isNull("BPrice"))
                    tv.setText("0");
                else if (jo.isNull("SPrice"))
                    tv.setText(DataService.format.format(Math.round(jo.getDouble("BPrice"))));
                else
                    tv.setText(DataService.format.format(Math.round(jo.getDouble("BPrice") + jo.getDouble("SPrice"))));
                tv.setTypeface(DataService.Yekan);
                tv = row.findViewById(R.id.dateT);
                tv.setText(jo.getString("Date") + "  " + jo.getString("Time"));
                tv.setTypeface(DataService.Yekan);

            } catch (JSONException ignored) {
            }
            // If a JSONException occurred above, the fill stopped at the failing field. Fields
            // after it keep whatever a recycled row held.
            return (row);
        }
    }

    /**
     * Each call creates its own single-thread executor and shuts it down after queuing the UI
     * update. DataService.noNotify stays true from before the request until the reply is handled
     * on the UI thread.
     */
    protected void loadReport() {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here
            String resp = DataService.post("reportreserve", "id=" + DataService.idS);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                // Only the text from the first "{" to the last "}" is parsed, so extra text around
                // the JSON is tolerated. Replies shorter than five characters, or without braces,
                // get the server-error alert.
                if (resp.length() >= 5 && resp.contains("{") && resp.contains("}")) {
                    try {
                        JSONObject jrsp = new JSONObject(resp.substring(resp.indexOf("{"), resp.lastIndexOf("}") + 1));
                        // res -1 means nothing to show, 0 is a server error and 1 carries the list
                        // in "r". Any other value does nothing. On -1 the list already on screen
                        // is left in place.
                        if (jrsp.getInt("res") == -1) {
                            if (!msgShowed) {
                                msgShowed = true;
                                DataService.showAlert(this, "بدون سرويس", "سرويس برای نمايش وجود ندارد",
                                        getString(R.string.ok), "", 0, null);
                            }
                        } else if (jrsp.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr),
                                    getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        }
                        if (jrsp.getInt("res") == 1) {
                            showList(jrsp.getJSONArray("r"));
                        }
                    } catch (Exception e) {
                        // Also reached when "res" or "r" is missing.
                        DataService.showAlert(this, getString(R.string.serverErr),
                                getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr),
                            getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }

    protected void doReserve(int resID) {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here
            String resp = DataService.post("doreserve", "id=" + resID);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                // The checks run in this order, so a reply that contains "true" counts as success
                // even if it also contains one of the other keywords.
                if (resp.contains("true")) {
                    Toast.makeText(this, "سرويس برای شما ثبت و تایید شد", Toast.LENGTH_LONG).show();
                    finish();
                } else if (resp.contains("nofree")) {
                    DataService.showAlert(this, "اعتبار پایین/مرخصی", "راننده گرامی شما در وضعیت آماده سرویس نیستید. اگر سرویسی دارد ابتدا آن را تکمیل کنید یا اینکه ممکن است اعتبار شما تمام شده باشد یا در مرخصی باشید",
                            getString(R.string.ok), "", 0, null);
                } else if (resp.contains("other")) {
                    DataService.showAlert(this, "اطلاع", "سرویس قبل از شما توسط راننده ی دیگری انتخاب و تایید شده است",
                            getString(R.string.ok), "", 0, null);
                    // The list is fetched again so it reflects the current state on the server.
                    loadReport();
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr),
                            getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }
}
