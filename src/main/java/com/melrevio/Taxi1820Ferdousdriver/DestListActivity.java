/*
 * Shows a searchable list of destination names with their base prices, fetched from the server.
 * onCreate lets the screen show over the lock screen, binds views and fonts in init, and attaches
 * a text watcher that reruns showList on every edit. It then calls loadDestList, which posts a
 * "destreport" request on a one-off background thread, parses the reply on the UI thread and
 * stores its "List" array in svrList before calling showList. showList rebuilds the parallel lists
 * nList and nListP from svrList and the search text, and IconicAdapter reads both at the same
 * position.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestListActivity extends AppCompatActivity {
    public EditText searchE;
    public ListView listView;
    /**
     * Row names; entry i pairs with the price at entry i of nListP, and the adapter wraps this
     * very list object.
     */
    ArrayList<String> nList = new ArrayList<>();
    ArrayList<Integer> nListP = new ArrayList<>();
    /**
     * Holds the last "List" array from a reply whose "res" was neither -1 nor 0; it stays null if
     * no such reply arrives.
     */
    JSONArray svrList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_destlist);

        init();

        searchE.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showList();
            }
        });

        // If handing the task to the executor is rejected, the exception is swallowed and the
        // screen keeps an empty list with no message.
        try {
            loadDestList();
        } catch (RejectedExecutionException ex) {

        }
    }

    /**
     * From Android 8.1 (API 27) the activity methods are used; earlier versions get the same
     * effect through window flags. The null callback means the outcome of the keyguard dismissal
     * is not reported back.
     */
    private void allowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        listView = findViewById(R.id.list);
        searchE = findViewById(R.id.searchE);
        searchE.setTypeface(DataService.Titr);
        TextView txt = findViewById(R.id.titleT);
        txt.setTypeface(DataService.Titr);
    }

    public void showList() {
        // There is nothing to filter until loadDestList has stored a non-empty array.
        if (svrList == null || svrList.length() == 0) {
            return;
        }
        try {
            nList.clear();
            nListP.clear();
            // The text is trimmed, so a box holding only spaces shows every row. Matching uses
            // contains, so it is case-sensitive and hits anywhere in the name: "ab" matches
            // "Xabc".
            String s = searchE.getText().toString().trim();
            for (int i = 0; i < svrList.length(); i++) {
                // A JSONException on one row skips that row, so both lists stay in step, and moves
                // on to the next.
                try {
                    // The filter tests the untrimmed name, but the trimmed name is what gets
                    // stored and shown.
                    if (s.isEmpty() || svrList.getJSONObject(i).getString("Name").contains(s)) {
                        // The price is read before anything is added, so a row lacking "BasePrice"
                        // fails before either list grows.
                        int price = svrList.getJSONObject(i).getInt("BasePrice");
                        nList.add(svrList.getJSONObject(i).getString("Name").trim());
                        nListP.add(price);
                    }
                } catch (JSONException e2) {
                } catch (Exception e) {
                    // Any other failure shows its message and the loop continues, so several bad
                    // rows give several toasts.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // nList backs the adapter, so it is set again even with no matches (an empty list).
            listView.setAdapter(new IconicAdapter());
        } catch (Exception e2) {
        }
    }


    /**
     * Rows use row_zone. The base class fills nameT from nList, and getView then sets the font,
     * writes the name again and puts the price at the same position into cntT, formatted by
     * DataService.format. Because it wraps nList directly, showList hands the list view a new
     * adapter after each rebuild.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(DestListActivity.this, R.layout.row_zone, R.id.nameT, nList);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = view.findViewById(R.id.nameT);
            txt.setText(nList.get(position));
            txt.setTypeface(DataService.Titr);

            txt = view.findViewById(R.id.cntT);
            txt.setTypeface(DataService.Titr);
            txt.setText(DataService.format.format(nListP.get(position)));
            return (view);
        }
    }

    /**
     * Each call makes its own single-thread executor, and the task shuts it down after queuing the
     * UI work, so the thread ends after one request. Views are touched only inside runOnUiThread.
     */
    protected void loadDestList() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final String finalRes = DataService.post("destreport", "id=" + DataService.idS);
            runOnUiThread(() -> {
                // Replies under 4 characters or lacking either brace get a toast. Otherwise only
                // the text from the first "{" to the last "}" is parsed, so x{"res":1}y parses as
                // {"res":1}.
                if (finalRes.length() < 4 || !finalRes.contains("{") || !finalRes.contains("}")) {
                    Toast.makeText(DestListActivity.this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(finalRes.substring(finalRes.indexOf("{"), finalRes.lastIndexOf("}") + 1));
                    int res = jsonObject.getInt("res");
                    // Both -1 and 0 stop here, each with its own toast, and leave svrList
                    // unchanged. Any other value goes on, and a reply without "List" shows nothing
                    // more.
                    if (res == -1) {
                        Toast.makeText(DestListActivity.this, "تعرفه ای ثبت نشده است", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (res == 0) {
                        Toast.makeText(DestListActivity.this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (jsonObject.has("List")) {
                        svrList = jsonObject.getJSONArray("List");
                        showList();
                    }
                } catch (Exception e) {
                    Toast.makeText(DestListActivity.this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                }
            });
            executor.shutdown();
        });
    }
}
