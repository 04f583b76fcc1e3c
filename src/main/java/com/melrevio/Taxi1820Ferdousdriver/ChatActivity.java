/*
 * Shows the shared chat history and sends new messages. onCreate registers the instance in
 * DataService.chatActivity, which onDestroy clears, stores an optional "id" extra in goID, and
 * calls loadReport. loadReport (typ=0) and sendMsg (typ=2) both post on a single-thread executor
 * and cut the reply down to the text between the first "{" and the last "}". They then hand its
 * "chat" array to showList on the UI thread. showList rebuilds the list, scrolls to it, and
 * records the newest message id in settings and in DataService.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    public boolean isInside = false;
    EditText msgE;
    AlertDialog progDailog;
    /**
     * Holds one entry per message in msgList, at the same index, because the adapter reads msgList
     * by position.
     */
    ArrayList<String> nList = new ArrayList<>();
    JSONArray msgList;
    /**
     * Message id to scroll to on the first showList only; 0 means none.
     */
    int goID = 0;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        DataService.chatActivity = this;
        init();
        if (getIntent().hasExtra("id"))
            goID = getIntent().getIntExtra("id", 0);
        loadReport();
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
    public void onDestroy() {
        super.onDestroy();
        DataService.chatActivity = null;
    }

    public void backClick(View v) {
        finish();
    }

    public void sendClick(View v) {
        String msg = msgE.getText().toString().trim();
        // Text under 3 characters after trimming is rejected; for example "hi" (2 characters)
        // shows the alert and nothing is sent.
        if (msg.length() < 3) {
            DataService.showAlert(this, "متن ناقص", "متن پیام وارد نشده است", getString(R.string.ok), "", 0, null);
        } else {
            sendMsg(msg);
        }
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        msgE = findViewById(R.id.msgE);
        msgE.setTypeface(DataService.Titr);
        list = findViewById(R.id.list);
        progDailog = DataService.getProcessBox(this, true);
    }

    public void showList(JSONArray nl) {
        msgList = nl;
        nList.clear();
        int row = -1;
        for (int i = 0; i < msgList.length(); i++)
            try {
                // The row < 0 test keeps the first match, so a repeated id cannot move the target
                // further down.
                if (goID > 0 && row < 0 && msgList.getJSONObject(i).getInt("id") == goID)
                    row = i;
                nList.add(msgList.getJSONObject(i).getString("drivername"));
            } catch (JSONException e) {
                // A placeholder keeps nList aligned with msgList when a row fails to parse.
                nList.add("-");
            }
        // An empty array leaves the previous adapter and its scroll position in place.
        if (!nList.isEmpty()) {
            list.setAdapter(new IconicAdapter());
            if (row >= 0) {
                list.setSelection(row);
            } else {
                // With no target in the list, scrolls to the last (newest) entry.
                list.setSelection(msgList.length() - 1);
            }
        }
        // Cleared so that later refreshes, such as after sending, scroll to the newest entry
        // instead.
        goID = 0;
        // With an empty array, getJSONObject(-1) throws and is caught, so the stored chat ids stay
        // unchanged.
        try {
            SharedPreferences.Editor editor = DataService.settings.edit();
            // The last array element is treated as the newest, and its id is saved both in
            // preferences and in chatID/chatLastID.
            editor.putInt("chatid", msgList.getJSONObject(msgList.length() - 1).getInt("id"));
            editor.apply();
            DataService.chatID = msgList.getJSONObject(msgList.length() - 1).getInt("id");
            DataService.chatLastID = DataService.chatID;
        } catch (JSONException ignored) {
        }
    }

    /**
     * The base adapter binds the nList string to nameT. getView then rewrites every field from the
     * msgList object at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ChatActivity.this, R.layout.row_chat, R.id.nameT, nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView nameT = row.findViewById(R.id.nameT);
            // A missing field stops filling at that point and returns the row partly updated.
            try {
                JSONObject c = msgList.getJSONObject(position);
                // A JSON null name shows a fixed placeholder instead of the text "null".
                if (c.isNull("drivername"))
                    nameT.setText("ناشناس");
                else
                    nameT.setText(c.getString("drivername").trim());
                nameT.setTypeface(DataService.Titr);
                TextView timeT = row.findViewById(R.id.timeT);
                timeT.setTypeface(DataService.Yekan);
                timeT.setText(c.getString("date") + "  " + c.getString("time"));
                TextView msgT = row.findViewById(R.id.msgT);
                msgT.setTypeface(DataService.Titr);
                msgT.setText(c.getString("msg"));
            } catch (JSONException ignored) {
            }
            return row;
        }
    }

    protected void loadReport() {
        DataService.noNotify = true;
        progDailog.show();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String response = DataService.post("chat", "typ=0");
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDailog != null)
                    progDailog.dismiss();
                // A reply counts as usable only if it has at least 5 characters and contains both
                // braces; otherwise the generic server-error dialog appears.
                if (response.length() < 5 || !response.contains("{") || !response.contains("}")) {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } else {
                    try {
                        // Text before the first "{" and after the last "}" is dropped, so a reply
                        // such as "ok{...}\n" parses as "{...}".
                        JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                        JSONArray ja = obj.getJSONArray("chat");
                        showList(ja);
                    } catch (Exception ex) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                }
            });
            executorService.shutdown();
        });
    }

    protected void sendMsg(String msg) {
        // Digits are converted by SetPrNumbers before URL encoding. The copy into finalMsg is
        // needed because the lambda requires an effectively final variable.
        msg = DataService.SetPrNumbers(msg);
        String finalMsg = msg;
        DataService.noNotify = true;
        progDailog.show();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String response = "";
            try {
                // If the encoding fails, response stays empty and fails the length check, which
                // shows the error dialog.
                response = DataService.post("chat", "typ=2&msg=" + URLEncoder.encode(finalMsg, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            final String finalResponse = response;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDailog != null)
                    progDailog.dismiss();
                if (finalResponse.length() < 5 || !finalResponse.contains("{") || !finalResponse.contains("}")) {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } else {
                    try {
                        JSONObject obj = new JSONObject(finalResponse.substring(finalResponse.indexOf("{"), finalResponse.lastIndexOf("}") + 1));
                        // A false "res" is shown as a server error. A missing key throws and
                        // reaches the same dialog through the catch.
                        if (!obj.getBoolean("res"))
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        else {
                            JSONArray ja = obj.getJSONArray("chat");
                            showList(ja);
                            // The input is cleared only after a successful send, so a failed
                            // message stays editable for a retry.
                            msgE.setText("");
                        }
                    } catch (Exception ex) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                }
            });
            // Shuts the one-task executor down once the UI work has been queued.
            executorService.shutdown();
        });
    }
}
