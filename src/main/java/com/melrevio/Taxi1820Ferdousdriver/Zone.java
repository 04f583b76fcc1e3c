/*
 * Shows a driver's current station queue position and lets them join a station's queue or leave
 * it. onCreate wires the views, then loadTurn posts "turn" on a one-off background executor and
 * parses the JSON reply on the UI thread. The reply fills balanceT and, when a "List" array is
 * present, showList builds nList for IconicAdapter. A tapped row is confirmed in a dialog, then
 * enterTask posts "zone" with a station ID, or 0 to leave, and maps keywords in the reply to
 * messages. svrList, nList and InTurn are shared by showList, the click listener and the adapter.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone  extends AppCompatActivity {
    public  ListView listView;

    TextView balanceT;
    AlertDialog progDialog;
    /**
     * When true, row 0 of the list is an extra exit entry, so list positions run one ahead of
     * svrList indices.
     */
    public boolean InTurn=false;
    /**
     * Station array from the last "turn" reply; its indices match nList directly only when InTurn
     * is false.
     */
    JSONArray svrList;
    /**
     * svrList index of the tapped station, or -1 for the exit row. It is read later inside the
     * dialog callback, so the last tap decides what is sent.
     */
    int pos;
    /**
     * Backing list handed to IconicAdapter; showList clears and refills it in place.
     */
    ArrayList<String> nList=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_zone);
        init();
        balanceT.setVisibility(View.VISIBLE);
        balanceT.setText("نوبت : بررسی سرور...");
        loadTurn();
    }

    private void allowOnLockScreen() {
        // From API 27 the Activity methods are used; older versions fall back to the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(
                    KEYGUARD_SERVICE
            );
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager
                            .LayoutParams
                            .FLAG_SHOW_WHEN_LOCKED |
                            WindowManager
                                    .LayoutParams
                                    .FLAG_TURN_SCREEN_ON |
                            WindowManager
                                    .LayoutParams
                                    .FLAG_DISMISS_KEYGUARD
            );
        }
    }

    public void backClick(View view) {
       finish();
    }

    public void refreshClick(View view) {
        balanceT.setText("نوبت : بررسی سرور...");
        // Each loadTurn builds a new executor; a rejected submission is ignored. The toast appears
        // at once, before any reply arrives.
        try {
            loadTurn();
        }catch (RejectedExecutionException ignored){}
        Toast.makeText(Zone.this,"بارگذاری مجدد انجام شد",Toast.LENGTH_SHORT).show();
    }

    private void init() {
        listView = findViewById(R.id.list);

        balanceT = findViewById(R.id.balanceT);
        balanceT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        // One progress dialog is created here and shared by loadTurn and enterTask, which show and
        // dismiss it around each request.
        progDialog = DataService.getProcessBox(Zone.this, true);
    }

    /**
     * zone is a station ID taken from svrList, or 0 to leave the queue. noNotify stays true from
     * here until the reply is handled on the UI thread.
     */
    protected void enterTask(int zone) {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Starts empty so a failed post matches none of the keywords below and ends in the
            // generic server error alert.
            String result = "";
            try {
                result = DataService.post("zone", "id=" + DataService.idS + "&z=" + zone + "&x=" + DataService.lat + "&y=" + DataService.lng);
            } catch (Exception ignored) {
            }
            final String res = result;
            runOnUiThread(() -> {
                DataService.noNotify=false;
                if (progDialog != null) progDialog.dismiss();
                // Each branch is a substring test on the raw reply, checked in this order, so
                // "true" wins over every later keyword.
                if (res.contains("true")) {
                   finish();
                    // After a successful reply the activity is closed first, then a toast tells
                    // the driver whether they left the queue (zone 0) or joined a station.
                    if (zone == 0) {
                        Toast.makeText(Zone.this, "خروج از نوبت در سرور ثبت شد", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Zone.this, "در نوبت ايستگاه قرار گرفتيد", Toast.LENGTH_LONG).show();
                        if (!DataService.voiceB.isEmpty()) DataService.playVoice = 2;
                    }
                } else if (res.contains("norenge")) {
                    DataService.showAlert(Zone.this, "خارج از محدوده", "شما خارج از محدوده ايستگاه هستيد. ورود به ايستگاه از طرف سرور رد شد", getString(com.melrevio.Taxi1820Ferdousdriver.R.string.ok), "", 0, null);
                } else if (res.contains("nocredit")) {
                    DataService.showAlert(Zone.this, "اعتبار پايين", "اعتبار شما پايين است. لطفا نسبت به شارژ حساب خود اقدام کنيد", getString(com.melrevio.Taxi1820Ferdousdriver.R.string.ok), "", 0, null);
                } else if (res.contains("inservice")) {
                    DataService.showAlert(Zone.this, "در حال سرويس دهی", "شما دارای سرويس اتمام نيافته هستيد. در حالت سرويس دهی نمی توانيد وارد نوبت ايستگاه شويد", getString(com.melrevio.Taxi1820Ferdousdriver.R.string.ok), "", 0, null);
                }else if (res.contains("outofservice")) {
                    DataService.showAlert(Zone.this, "اعتبار پایین/مرخصی", "شما خارج از سرویس هستید شاید به دلیل اعتبار پایین (بدهی) و یا مرخصی ساعتی. برای ورود به ايستگاه بايد در حالت آماده سرويس باشيد", getString(com.melrevio.Taxi1820Ferdousdriver.R.string.ok), "", 0, null);
                } else {
                    DataService.showAlert(Zone.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            // The executor runs only this task, so shutting it down here lets its thread end once
            // the task returns.
            executor.shutdown();
        });
    }

    /**
     * Example: inTurn true and stations A, B give nList [exit, A, B]; tapping position 2 gives pos
     * 1, which is svrList entry B.
     */
    public void showList(JSONArray l,boolean inTurn) {
        svrList=l;
        InTurn=inTurn;
        nList.clear();
        if (InTurn)
            nList.add("خروج از نوبت");
        for (int i = 0; i < svrList.length(); i++) {
            try {
                // An entry without a Name gets "-" so nList stays the same length as svrList plus
                // the optional exit row.
                nList.add(svrList.getJSONObject(i).getString("Name"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // With an empty list the previous adapter and listener are left in place.
        if (!nList.isEmpty()) {
            listView.setAdapter(new IconicAdapter());
            listView.setOnItemClickListener((adapterView, view, position, l1) -> {
                if(InTurn)
                    pos=position-1;
                else
                    pos=position;
                String title, msg;
                if (pos == -1) {
                    title = "خروج از نوبت";
                    msg = "مطمئن به خروج از نوبت ايستگاه هستيد؟";
                } else {
                    title = "ورود به نوبت ايستگاه";
                    // Uses the raw position, not pos, because nList already contains the exit row
                    // when InTurn is true.
                    msg = "ايستگاه " + nList.get(position) + " انتخاب شده است. مطمئن به ورود به اين ايستگاه هستيد؟";
                }
                // When noturnout is set, the exit row only shows a notice with a single button and
                // sends nothing.
                if (pos == -1 && DataService.noturnout) {//exit disabled
                    DataService.showAlert(Zone.this, title, "قابليت خروج از نوبت توسط مديريت غيرفعال شده است. برای خروج از نوبت با مرکز تماس بگيريد", "بله", "", 0, null);
                } else {
                    DataService.showAlert(Zone.this, title, msg, "بله", "خير", 0, which -> {
                        // A value of 1 is treated as the confirming button; any other value does
                        // nothing.
                        if (which == 1) {
                            int z;
                            try {
                                if(pos>=0){
                                    // If the station has no integer ID the exception is swallowed
                                    // and no request is sent.
                                    z=svrList.getJSONObject(pos).getInt("ID");
                                }else{
                                    z=0;
                                }
                                enterTask(z);
                            } catch (Exception ignored) {
                            }

                        }
                    });
                }
            });
        }

    }

    protected void loadTurn() {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("turn", "id=" + DataService.idS);
                runOnUiThread(() -> {
                    DataService.noNotify=false;
                    if (progDialog != null) progDialog.dismiss();
                    // Replies shorter than four characters or lacking either brace are shown as a
                    // server error without parsing.
                    if (result.length() < 4 || !result.contains("{")||!result.contains("}")) {
                        balanceT.setText("اشکال در سرور-مجدد تلاش کنید");
                    } else {
                        try {
                            // Cuts from the first "{" to the last "}", so any text around the JSON
                            // object is dropped before parsing.
                            String jsonString = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                            final JSONObject jObject = new JSONObject(jsonString);
                            // res of -1 means not in a queue, 0 is shown as a server error, and a
                            // positive value is the queue position shown with the station name.
                            int t = jObject.getInt("res");
                            if (t == -1) {
                                balanceT.setText("در نوبت نيستيد");
                            }else if(t == 0){
                                balanceT.setText("اشکال در سرور-مجدد تلاش کنید");
                            } else {
                                String b = "نوبت : ايستگاه " + jObject.getString("name") + "  نوبت " + t;
                                // pre and next are appended only when their text is longer than
                                // one character.
                                if (jObject.has("pre") && jObject.getString("pre").length() > 1)
                                    b += "\n \n  قبلی: " + jObject.getString("pre");
                                if (jObject.has("next") && jObject.getString("next").length() > 1)
                                    b += "\n \n  بعدی: " + jObject.getString("next");
                                balanceT.setText(b);
                            }
                            if(jObject.has("List")) {
                                        // t >= 0 decides the exit row. For example, t = -1 gives a
                                        // plain station list, while t = 0 still adds the exit row.
                                        showList(jObject.getJSONArray("List"),t >= 0);

                                    }
                        } catch (Exception e) {
                            balanceT.setText("اشکال در سرور-مجدد تلاش کنید");
                        }
                    }
                });
            executor.shutdown();
        });
    }

    /**
     * Reads InTurn and svrList at draw time, so it always reflects the values set by the latest
     * showList call.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(Zone.this, R.layout.row_zone, R.id.nameT, nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or recycles row_zone and fills nameT from nList; the code
            // below then sets the text again from svrList.
            View row = super.getView(position, convertView, parent);
            TextView nameT = row.findViewById(R.id.nameT);
            try {
                // j stays null only for the exit row, and the same InTurn and position checks
                // below keep it from being read.
                JSONObject j =null;
                if(InTurn) {
                    if(position>0) {
                        j = svrList.getJSONObject(position - 1);
                    }
                }else{
                    j = svrList.getJSONObject(position);
                }
                if(InTurn&&position==0)
                    nameT.setText("خروج از نوبت");
                else
                    nameT.setText(j.getString("Name"));
                nameT.setTypeface(DataService.Titr);

                TextView cntT = row.findViewById(R.id.cntT);
                cntT.setTypeface(DataService.Titr);
                if(InTurn&&position==0)
                    cntT.setText("-");
                else
                    cntT.setText(String.valueOf(j.getInt("cnt")));

            } catch (Exception ignored) {
            }
            return (row);
        }
    }
}
