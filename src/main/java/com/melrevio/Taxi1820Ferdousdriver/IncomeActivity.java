/*
 * Shows month and day figures read from the server's "reportincome" reply: month, month_com,
 * month_cnt and their day counterparts. onCreate must run init before loadReport, because init
 * creates the progress dialog that loadReport shows. loadReport raises DataService.noNotify and
 * shows the dialog, posts the request on a one-off background thread, then on the UI thread clears
 * the flag, dismisses the dialog and fills the text views or shows an alert.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class IncomeActivity extends AppCompatActivity {
    /**
     * Created in init; loadReport calls show() on it without a null check.
     */
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);

        init();
        loadReport();
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        TextView txt = findViewById(R.id.titleT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthCT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthCNT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayCT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayCNT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthPriceT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthCPriceT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.monthCCNTT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayPriceT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayCPriceT);
        txt.setTypeface(DataService.Titr);
        txt = findViewById(R.id.dayCCNTT);
        txt.setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);
    }

    protected void loadReport() {
        // Set back to false as the first step of the UI callback, so the error paths clear it too.
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final String finalRes = DataService.post("reportincome", "id=" + DataService.idS);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                // Replies under 5 characters or lacking either brace get the alert; otherwise only
                // the text from the first "{" to the last "}" is parsed.
                if (finalRes.length() < 5 || !finalRes.contains("{") || !finalRes.contains("}")) {
                    DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(finalRes.substring(finalRes.indexOf("{"), finalRes.lastIndexOf("}") + 1));
                    // res 0 alerts and res 1 fills the fields; any other value leaves the fields
                    // as they were and shows nothing.
                    if (jsonObject.getInt("res") == 0) {
                        DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                    // Amounts are read as doubles and formatted with DataService.format, while
                    // counts are shown as raw strings. A missing key throws partway through, so
                    // earlier fields keep their new values and the catch shows the alert.
                    if (jsonObject.getInt("res") == 1) {
                        ((TextView) findViewById(R.id.monthPriceT))
                                .setText(DataService.format.format(jsonObject.getDouble("month")));
                        ((TextView) findViewById(R.id.monthCPriceT))
                                .setText(DataService.format.format(jsonObject.getDouble("month_com")));
                        ((TextView) findViewById(R.id.monthCCNTT))
                                .setText(jsonObject.getString("month_cnt"));
                        ((TextView) findViewById(R.id.dayPriceT))
                                .setText(DataService.format.format(jsonObject.getDouble("day")));
                        ((TextView) findViewById(R.id.dayCPriceT))
                                .setText(DataService.format.format(jsonObject.getDouble("day_com")));
                        ((TextView) findViewById(R.id.dayCCNTT))
                                .setText(jsonObject.getString("day_cnt"));
                    }
                } catch (Exception e) {
                    DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }

            });
            executor.shutdown();
        });
    }

}
