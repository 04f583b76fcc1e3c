/*
 * Changes the driver's password. sendClick checks the entries in order: the current password
 * against DataService.pp, then a length of at least 6, then the repeat. It shows only the first
 * failure as an alert. When all pass, passwordTask posts the new password URL-encoded on a worker
 * thread. A reply containing "true" stores it in settings under "p" and in DataService.pp. The
 * screen finishes with a toast only if it is still in the foreground.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Changes the driver's password: the previous one must be the stored one, the new one at least
 * 6 characters (as at login) and equal to its repeat. Posts to "password".
 */
public class PasswordActivity extends AppCompatActivity {

    /**
     * Previous, new and repeated password fields.
     */
    EditText prvPassE, newPassE, irrPassE;
    AlertDialog progDialog;
    /**
     * True between onResume and onPause; gates finish, the toast and the error alert.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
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
        String prv = prvPassE.getText().toString();
        String n = newPassE.getText().toString();
        // The checks run one after another, so with a wrong current password and a new one of
        // "abc" only the current-password alert appears.
        if (!prv.equals(DataService.pp))
            DataService.showAlert(this, getString(R.string.prvpass), "رمز عبور فعلی صحيح نيست!", getString(R.string.ok), "", 0, null);
        else if (n.length() < 6)
            DataService.showAlert(this, getString(R.string.newpass), "رمز عبور جديد بايد حداقل 6 حرف باشد!", getString(R.string.ok), "", 0, null);
        else if (!n.equals(irrPassE.getText().toString()))
            DataService.showAlert(this, getString(R.string.irrpass), "تکرار رمز عبور با رمز عبور جديد يکسان نيست!", getString(R.string.ok), "", 0, null);
        else
            passwordTask(n);
    }
    public void backClick(View view) {
        finish();
    }
    private void init() {
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        prvPassE = findViewById(R.id.prvPassE);
        newPassE = findViewById(R.id.newPassE);
        irrPassE = findViewById(R.id.irrPassE);
        progDialog = DataService.getProcessBox(this, Boolean.TRUE);
    }
    protected void passwordTask(String n) {
        DataService.noNotify = true;
        progDialog.show();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Stays "" if encoding throws, which the reply handler treats as a failed change.
            String result = "";
            try {
                // the current password travels as pp (DataService.post)
                result = DataService.post("password", "id=" + DataService.idS + "&n=" + URLEncoder.encode(n, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            final String finalResult = result;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Nothing is stored on any other reply, so the old password stays valid for
                    // both settings and DataService.pp.
                    if (finalResult.contains("true")) {
                        // kept for the next automatic login and for every later post
                        SharedPreferences.Editor editor = DataService.settings.edit();
                        editor.putString("p", n);
                        editor.apply();
                        // Updated only after the post, so that request still carried the old
                        // password.
                        DataService.pp = n;
                        // The new password is stored even when the driver has already left the
                        // screen; only finish and the toast are skipped.
                        if (isInside) {
                            finish();
                            Toast.makeText(this, getString(R.string.passwordch), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (isInside)
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } catch (Exception e) {}
            });
            // Lets the single worker thread end once the UI work is queued.
            executor.shutdown();
        });
    }
}
