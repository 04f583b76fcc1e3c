/*
 * Shows the driver's start screen: it applies the shared typefaces, then fetches a summary from
 * the server on a background thread and fills in credit, name, vehicle, daily counts and a profile
 * picture. It shares static state with DataService: the working flag is cleared on create and
 * resume, and is set to true only when the start button is pressed just before the screen
 * finishes. noNotify is held true while the request runs. The other buttons open report, balance
 * and income screens, and back or exit close the app.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * Created in init and shown or dismissed by load, so init must run before load.
     */
    AlertDialog progDialog;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        // Must precede load, which calls progDialog.show() and would fail on a null dialog.
        init();


        // Any return to this screen means the driver is not working until start is pressed again.
        DataService.working=false;
        load();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the whole app, but the key event still reaches the default handling
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            DataService.closeTheApp(this);
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onResume() {
        super.onResume();
        DataService.working=false;
    }

    public void exitBClick(View v){
        DataService.closeTheApp(this);
    }
    public void svrreportBClick(View v){
        startActivity(new Intent(StartActivity.this, ServiceReportActivity.class));
    }
    public void creditBClick(View v){
        startActivity(new Intent(StartActivity.this, BalanceActivity.class));
    }
    public void incomeBClick(View v){
        startActivity(new Intent(StartActivity.this, IncomeActivity.class));
    }

    /**
     * The caller reads DataService.working as true after this screen finishes.
     */
    public void startBClick(View v){
        DataService.working=true;
        StartActivity.this.finish();
    }


    private void init(){

        ( (TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ( (TextView) findViewById(R.id.work_with_serverT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.work_with_server2T)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.GPSB)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.GPS2B)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.creditLT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.creditT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.nameT)).setTypeface(DataService.Titr);
        ( (TextView) findViewById(R.id.cartypT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.pelakT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.dayCNT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.dayT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.dayPriceT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.cancelT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.cancelCNTT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.dayCNTT)).setTypeface(DataService.Yekan);
        ( (TextView) findViewById(R.id.statusT)).setTypeface(DataService.Titr);

        ( (Button) findViewById(R.id.exitB)).setTypeface(DataService.Titr);
        ( (Button) findViewById(R.id.incomeB)).setTypeface(DataService.Titr);
        ( (Button) findViewById(R.id.svrreportB)).setTypeface(DataService.Titr);
        ( (Button) findViewById(R.id.creditB)).setTypeface(DataService.Titr);
        ( (Button) findViewById(R.id.startB)).setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);



    }
    protected void load() {
        // Stays true from the start of the request until its result reaches the UI thread, where
        // it is reset.
        DataService.noNotify = true;

        progDialog.show();

        ExecutorService taskSubmissionThreadpool = Executors.newSingleThreadExecutor();
        // The network call runs off the UI thread; each call to load creates its own single-thread
        // executor.
        taskSubmissionThreadpool.execute(() -> {
            // execute background job here
            String res;
            res = DataService.post( "reportstart", "id=" + DataService.idS);

            // Views and dialogs may only be touched on the UI thread, so the result is handled
            // here.
            runOnUiThread(() -> {
                // switch thread and update UI
                DataService.noNotify = false;

                if (progDialog != null)
                    progDialog.dismiss();

                // Rejects anything too short to hold a JSON object or missing either brace, for
                // example an empty reply from a failed post.
                if (res.length() < 5 || !res.contains("{") || !res.contains("}")) {
                    DataService.showAlert(StartActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    return;
                }
                try {
                    // Cuts from the first '{' to the last '}' inclusive, so surrounding text is
                    // dropped: "ok{\"res\":1}\n" becomes {"res":1}.
                    JSONObject json=new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}")+1));
                    // Only res equal to 1 counts as success; each other field is optional and is
                    // shown only if present.
                    if (json.getInt("res")!=1)
                        DataService.showAlert(StartActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    else
                    {

                       if (json.has("credit"))
                        {
                            // A credit containing '/' is shown exactly as sent; otherwise it is
                            // parsed as a number and passed through the shared formatter.
                            if (json.getString("credit").contains("/"))
                                ( (TextView) findViewById(R.id.creditT)).setText(json.getString("credit"));
                            else
                                ( (TextView) findViewById(R.id.creditT)).setText(DataService.format.format(json.getDouble("credit")));
                        }
                        if (json.has("driver_name"))
                            ( (TextView) findViewById(R.id.nameT)).setText(json.getString("driver_name"));
                        if (json.has("driver_typ"))
                            ( (TextView) findViewById(R.id.cartypT)).setText(json.getString("driver_typ")+" "+json.getString("driver_color"));
                        if (json.has("driver_pelak"))
                            ( (TextView) findViewById(R.id.pelakT)).setText(json.getString("driver_pelak"));
                        if (json.has("driver_name"))
                            ( (TextView) findViewById(R.id.nameT)).setText(json.getString("driver_name"));

                        if (json.has("day_cnt"))
                            ( (TextView) findViewById(R.id.dayCNTT)).setText(json.getString("day_cnt"));
                        if (json.has("day"))
                            ( (TextView) findViewById(R.id.dayPriceT)).setText(DataService.format.format( json.getDouble("day")));
                        if (json.has("cancel_cnt"))
                            ( (TextView) findViewById(R.id.cancelCNTT)).setText(json.getString("cancel_cnt"));

                        if (json.has("driver_pic") && !json.getString("driver_pic").isEmpty())
                            Picasso.get().load("http://"+ DataService.IP1 + "/mc/pi/" +json.getString("driver_code")+"."+json.getString("driver_pic")).error(R.mipmap.profile2).placeholder(R.mipmap.profile2).into(((ImageView) findViewById(R.id.profileI)));

                    }
                }catch (Exception e) {
                    // Covers missing keys, bad numbers and malformed JSON with the same server
                    // error alert.
                    DataService.showAlert(StartActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    return;
                }
            });

            // Releases the executor's thread once the UI update has been queued.
            taskSubmissionThreadpool.shutdown();
        });

    }
}
