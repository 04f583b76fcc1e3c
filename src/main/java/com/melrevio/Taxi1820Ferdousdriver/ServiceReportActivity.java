/*
 * Fetches a history of services from the server and shows one row per service. loadReport posts
 * "report" with DataService.idS on a background thread and passes a res==1 reply to showList.
 * showList stores the array and fills nList for IconicAdapter. Each row is built from its JSON
 * entry: passenger, route, a status or distance line, final price, commission and date. Tapping a
 * row opens ServiceShowActivity for that entry without waiting for a result. Nothing is saved
 * across recreation, so a new instance always reloads.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity {
    public ImageView im;
    public ListView list;
    TextView placesDes;
    /**
     * Holds one label per svrList entry, in the same order. The adapter counts rows from this list
     * but reads svrList by position, so the two sizes must match.
     */
    ArrayList<String> nList = new ArrayList<>();
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        init();
        // No saved state is read, so every creation sends a fresh request.
        loadReport();
    }

    public void backClick(View view) {
        finish();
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

    public void showList(JSONArray svr) {
        this.svrList = svr;
        nList.clear();
        for (int i = 0; i < svrList.length(); i++) {
            try {
                nList.add(svrList.getJSONObject(i).getString("Name"));
            } catch (JSONException e) {
                // An unreadable entry still gets a label so that positions stay aligned with
                // svrList.
                nList.add("-");
            }
        }

        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            list.setAdapter(new IconicAdapter());
            list.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    Bundle b = new Bundle();
                    b.putString("svr", svrList.getJSONObject(position).toString());
                    Intent i = new Intent(this, ServiceShowActivity.class);
                    i.putExtras(b);
                    // No "needok" flag is passed and no result is awaited. A JSON error makes the
                    // tap do nothing.
                    startActivity(i);
                } catch (JSONException e) {
                }
            });
        } else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    JSONArray svrList;

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ServiceReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // super.getView sets nameT from nList, and it is overwritten below.
            View row = super.getView(position, convertView, parent);
            TextView tv = row.findViewById(R.id.nameT);
            try {
                // Any JSONException from here on ends the fill early. Fields not yet reached keep
                // what a recycled row held.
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
                    if (jo.isNull("ToAddress"))
                        if (jo.isNull("DestName"))
                            tv.setText("    از : " + jo.getString("FromAddress"));
                        else
                            tv.setText("    از : " + jo.getString("FromAddress") + "\n\n    به : " + jo.getString("DestName"));
                    else
                        tv.setText("    از : " + jo.getString("FromAddress") + "\n\n    به : " + jo.getString("ToAddress"));
                }
                tv = row.findViewById(R.id.kmT);
                tv.setTypeface(DataService.Titr);
                // Made visible again because a recycled row may have hidden it for an unlisted
                // status.
                tv.setVisibility(View.VISIBLE);
                // A Status below 3 shows a not-completed label. Statuses 3, 4 and 6 each show a
                // fixed cancellation label, and 5 shows distance and time. Any other value hides
                // the field. A missing Status throws here, so price and date are never filled.
                if (jo.getInt("Status") < 3)
                    tv.setText("تکميل نشده");
                else if (jo.getInt("Status") == 3)
                    tv.setText("کنسل توسط راننده");
                else if (jo.getInt("Status") == 4)
                    tv.setText("کنسل توسط مسافر");
                else if (jo.getInt("Status") == 6)
                    tv.setText("کنسل توسط مرکز");
                else if (jo.getInt("Status") == 5) {
                    // KM defaults to "0". Minutes are appended only when MinReal is present, e.g.
                    // KM 12 and MinReal 25 put both numbers on one line.
                    String m = "0";
                    if (!jo.isNull("KM"))
                        m = jo.getString("KM");
                    if (jo.isNull("MinReal"))
                        tv.setText(m + " کيلومتر ");
                    else
                        tv.setText(m + " کيلومتر در " + jo.getString("MinReal") + " دقيقه");
                } else {
                    tv.setVisibility(View.GONE);
                }
                tv = row.findViewById(R.id.priceT);
                // FinalPrice is formatted without rounding, unlike Commission. A null or missing
                // one shows "-".
                tv.setText(jo.isNull("FinalPrice") ? "-" : DataService.format.format(jo.getDouble("FinalPrice")));
                tv.setTypeface(DataService.Yekan);
                // has is checked as well because the field may be absent from the entry. The value
                // is rounded, e.g. 1234.6 shows 1235. Otherwise the view is hidden so a recycled
                // row does not keep an old figure.
                if(jo.has("Commission") && !jo.isNull("Commission")) {
                    row.findViewById(R.id.CommissionT).setVisibility(View.VISIBLE);
                    ((TextView) row.findViewById(R.id.CommissionT)).setText(DataService.format.format(Math.round(jo.getDouble("Commission"))));
                    ((TextView) row.findViewById(R.id.CommissionT)).setTypeface(DataService.Yekan);
                } else
                    row.findViewById(R.id.CommissionT).setVisibility(View.GONE);

                tv = row.findViewById(R.id.dateT);

                tv.setText(jo.getString("Date") + "  " + jo.getString("Time"));
                tv.setTypeface(DataService.Yekan);

            } catch (JSONException ignored) {
            }
            return (row);
        }
    }

    /**
     * Each call creates its own executor and shuts it down after queuing the UI work.
     * DataService.noNotify stays true until the reply is handled. There is no once-only guard, so
     * every load that finds no services shows that alert again.
     */
    protected void loadReport() {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here
            String resp = DataService.post("report", "id=" + DataService.idS);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                // Only the text from the first "{" to the last "}" is parsed. Short or brace-free
                // replies, and any parse failure, get the server-error alert.
                if (resp.length() >= 5 && resp.contains("{") && resp.contains("}")) {
                    try {
                        JSONObject jrsp = new JSONObject(resp.substring(resp.indexOf("{"), resp.lastIndexOf("}") + 1));
                        // res -1 means nothing to show, 0 is a server error and 1 carries the list
                        // in "r". Any other value does nothing and leaves the current list in
                        // place.
                        if (jrsp.getInt("res") == -1) {
                            DataService.showAlert(this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", getString(R.string.ok), "", 0, null);
                        } else if (jrsp.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr),
                                    getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        }
                        if (jrsp.getInt("res") == 1) {
                            showList(jrsp.getJSONArray("r"));
                        }
                    } catch (Exception e) {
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

}
