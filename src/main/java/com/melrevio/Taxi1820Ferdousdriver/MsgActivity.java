/*
 * Screen for sending a text message to the server. It lists canned texts from DataService.msgs,
 * which fill the input when tapped, and endBClick posts the trimmed text on a background thread.
 * During the send DataService.noNotify pauses the service's position posts, and the result is
 * shown only if the screen is still in front.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MsgActivity extends AppCompatActivity {

    EditText desE;
    public ListView listView;
    AlertDialog progDialog;
    /**
     * Tracks whether the screen is resumed, so a result that arrives after leaving shows no dialog
     * or toast.
     */
    boolean isInside=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        init();
        // A missing or empty list hides the view instead of showing an empty adapter.
        if (DataService.msgs == null || DataService.msgs.length == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.row_simple, DataService.msgs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, itemView, position, id) -> desE.setText(DataService.msgs[position]));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside=false;
    }
    public void endBClick(View v) {
        if(desE.getText().toString().trim().isEmpty())
            DataService.showAlert(this, "متن وارد نشده است!", "هیچ متنی برای پيام ارسالی وارد نکرده ايد!", getString(R.string.ok), "", 0, null);
        else
            msgTask(desE.getText().toString().trim());
    }
    public void backClick(View view) {
        finish();
    }
    private void init() {
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        desE=findViewById(R.id.desE); desE.setTypeface(DataService.Titr);
        listView = findViewById(R.id.list);
        progDialog=DataService.getProcessBox(this,Boolean.TRUE);
    }
    protected void msgTask(String _s)
    {
        // Digits are normalized by SetPrNumbers before the text is URL-encoded as UTF-8.
        String s=DataService.SetPrNumbers(_s);
        // Polling skips its posts until the reply arrives; the flag is cleared on the UI thread.
        DataService.noNotify=true;
        progDialog.show();
        //call the web service
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // If encoding fails, result stays empty and the failure alert is shown.
            String result = "";
            try {
                result = DataService.post("msg", "id=" + DataService.idS + "&m=" + URLEncoder.encode(s, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            final String finalResult = result;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Any reply containing "true" counts as success.
                    if (finalResult.contains("true"))
                    {
                        if(isInside){
                            finish();
                            Toast.makeText(this, "پيام در سرور قرار گرفت", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }catch (Exception e){}
            });
            // Each send creates its own executor and shuts it down after queuing the UI update.
            executor.shutdown();
        });
    }
}
