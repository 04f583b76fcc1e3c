package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    LinearLayout progressL;
    LinearLayout signupL;
    LinearLayout bkL;
    final Handler handler = new Handler();
    public Timer timerAnim;
    public TimerTask timerAnimTask;
    public int AnimC;
    boolean isInside = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DataService.gotLogin = true;
        init();
    }

    protected void checkNetMsg() {
        if (!DataService.locating)
            new MyLocation().getLocation(this);
        if (!DataService.isGPSEnabled(this))
            DataService.showAlert(this, getString(R.string.noGPS), getString(R.string.noGPSFull), getString(R.string.ok), getString(R.string.exit), 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result

                ) {
                    if (result == 1)
                        checkNetMsg();
                    else
                        DataService.closeTheApp(LoginActivity.this);
                }
            });
        else
        {
            checkUser();
        }
    }

    protected void checkUser() {
        String msgTitle = "";

        if(DataService.checkOtherApps)
        {
            PackageManager pm = this.getPackageManager();
            if (DataService.isAppInstalled(pm,"cab.snapp.driver"))
                msgTitle = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u0646\u067e \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            else if (DataService.isAppInstalled(pm,"taxi.tap30.driver"))
                msgTitle = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062a\u067e \u0633\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            else if (DataService.isAppInstalled(pm,"ir.scad.driver"))
                msgTitle = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u06af\u0627\u062f \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            else if (DataService.isAppInstalled(pm,"ir.efspco.driver.asayesh"))
                msgTitle = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0622\u0633\u0627\u06cc\u0634 \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            else if (DataService.isAppInstalled(pm,"ir.taxsee.driver"))
                msgTitle = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0645\u0627\u06a9\u0633\u06cc\u0645 \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";

        }
        if (msgTitle.length()>1){

            DataService.showAlert(this, "\u0646\u0635\u0628 \u063a\u06cc\u0631\u0645\u062c\u0627\u0632", msgTitle, "\u0628\u0644\u0647", "", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result) {
                    DataService.closeTheApp(LoginActivity.this);
                    finish();
                }
            });
            return;
        }

        final String CurrentPassword = DataService.settings.getString("p", "");
        final String CurrentMobile = DataService.settings.getString("m", "");


        if (CurrentMobile.isEmpty() || CurrentPassword.isEmpty())
            ShowSignupDialog(true);
        else {
            ShowSignupDialog(false);

            EditText mob = findViewById(R.id.phone);
            EditText pass = findViewById(R.id.pass);
            mob.setText(CurrentMobile);
            pass.setText(CurrentPassword);


            loadTask(CurrentMobile, CurrentPassword, 2);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isInside = true;

        DataService.noNotify = false;

        checkNetMsg();
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnim();
    }

    public void signupClick(View v) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);

        EditText mobileT = findViewById(R.id.phone);
        EditText passT = findViewById(R.id.pass);
        String mob = mobileT.getText().toString();
        String pass = passT.getText().toString();
        mob = DataService.roundMobile(mob);

        if (mob.length() < 10 || mob.charAt(0) != '9') {
            findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
            mobileT.requestFocus();
        } else {
            if (pass.length() < 6) {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                passT.requestFocus();
            } else {
                ShowSignupDialog(false);

                loadTask(mob, pass, 1);
            }
        }
    }

    protected void loadTask(String mob, String pass, int saveData) {
        final String pp = pass;
        final String uu = mob;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            int serverCount = 1;
            if (!DataService.IP1_.isEmpty())
                serverCount = 2;
            if (!DataService.IP1__.isEmpty())
                serverCount = 3;
            // spread logins over the alternative servers by the current second
            if (serverCount == 2) {
                Calendar cal = Calendar.getInstance();
                int r = cal.get(Calendar.SECOND) % 2;
                if (r == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (serverCount == 3) {
                Calendar cal = Calendar.getInstance();
                int r = cal.get(Calendar.SECOND) % 3;
                if (r == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (r == 2) {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }

            try {
                String encodedPass = URLEncoder.encode(pp, "UTF-8");

                String param = "p=" + encodedPass + "&m=" + uu + "&t=1&k=APP_KEY_PLACEHOLDER&n=1&v=" + DataService.version + "&d=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                res = DataService.post("login", param);
            } catch (UnsupportedEncodingException e) {
            }
            final String finalRes = res;
            runOnUiThread(() -> {
                        try {
                            String stmp = finalRes.substring(finalRes.indexOf("{"), finalRes.lastIndexOf("}")+ 1);
                            // a short "{pp:...}" answer carries the address of a new server
                            if (stmp.length() < 25 && stmp.contains("{pp:")) {
                                SharedPreferences.Editor editor = DataService.settings.edit();

                                String newIP = stmp.substring(stmp.indexOf("{pp:") + 4, stmp.lastIndexOf("}"));

                                editor.putString("ip1", newIP);
                                editor.putString("ip2", "");
                                editor.apply();
                                DataService.showAlert(this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631", "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                    @Override
                                    public void onDialogFinished(int result) {
                                        DataService.closeTheApp(LoginActivity.this);
                                    }
                                });

                            } else {
                                JSONObject jObject = new JSONObject(stmp);
                                if (jObject.getInt("res") == 1)
                                    if (getSetting(jObject)) {
                                        DataService.uu = uu;
                                        DataService.pp = pp;
                                        if (DataService.pageStatus == -1) {
                                            DataService.loggedIn = false;
                                            String aa = "\u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0634\u0645\u0627 \u0645\u0633\u062f\u0648\u062f \u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f \u062a\u0627 \u0646\u0633\u0628\u062a \u0628\u0647 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f \u0627\u0642\u062f\u0627\u0645 \u0634\u0648\u062f";
                                            if (!jObject.isNull("des"))
                                                aa += ":" + jObject.getString("des");
                                            DataService.showAlert(this, "\u0645\u0633\u062f\u0648\u062f \u0634\u062f\u0647", aa, getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                                @Override
                                                public void onDialogFinished(int result) {
                                                    DataService.closeTheApp(LoginActivity.this);
                                                }
                                            });
                                        } else {
                                            if (saveData == 1) {
                                                SharedPreferences.Editor editor = DataService.settings.edit();
                                                editor.putString("m", uu);
                                                editor.putString("p", pp);
                                                editor.putInt("id", jObject.getInt("id"));
                                                editor.apply();
                                            }
                                            DataService.loggedIn = true;
                                            if (DataService.pageStatus == 0 && !jObject.isNull("lowcredit") && jObject.getBoolean("lowcredit")) {
                                                String aa = "\u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u062d\u062f\u0627\u0642\u0644 " + Math.round(DataService.minCredit) + " " + DataService.moneyStr + " \u0627\u0633\u062a." + " \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0648 \u062f\u0631\u064a\u0627\u0641\u062a \u0633\u0631\u0648\u064a\u0633 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0634\u0627\u0631\u0698 \u06a9\u0646\u064a\u062f";

                                                if (!jObject.isNull("staticdate"))
                                                    aa = "\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0645\u0627 \u062a\u0627 \u062a\u0627\u0631\u064a\u062e " + jObject.getString("staticdate") + " \u0628\u0648\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0646\u0633\u0628\u062a \u0628\u0647 \u062a\u0645\u062f\u064a\u062f \u0627\u0639\u062a\u0628\u0627\u0631 \u062e\u0648\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f";
                                                DataService.showAlert(this, "\u0627\u062a\u0645\u0627\u0645 \u0627\u0639\u062a\u0628\u0627\u0631", aa, getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                                    @Override
                                                    public void onDialogFinished(int result) {
                                                        finish();
                                                    }
                                                });
                                            } else if (DataService.version < newVersion) {
                                                String msg = "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f";

                                                DataService.showAlert(this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", msg, getResources().getString(R.string.yes), getResources().getString(R.string.no), 0, new DataService.DialogInterface() {
                                                    @Override
                                                    public void onDialogFinished(int result) {
                                                        if (result == 1) {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + DataService.IP1 + "/mc/download/appDriver.apk")));
                                                        }
                                                        finish();
                                                    }
                                                });

                                            } else {
                                                if (jObject.has("msgfrombase"))
                                                    DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jObject.getString("msgfrombase"), getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                                        @Override
                                                        public void onDialogFinished(int result) {
                                                            finish();
                                                        }
                                                    });
                                                else if (jObject.has("des") && jObject.getString("des").trim().length() > 1)
                                                    DataService.showAlert(this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jObject.getString("des"), getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                                        @Override
                                                        public void onDialogFinished(int result) {
                                                            finish();
                                                        }
                                                    });
                                                else
                                                    finish();
                                            }
                                        }
                                    } else {
                                        DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.tryagain), getResources().getString(R.string.ok), 0, result -> {
                                            if (result == 1) loadTask(uu, pp, 1); else ShowSignupDialog(true);
                                        });
                                    }
                                else if (jObject.getInt("res") == -1) {
                                    DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes), "", 0, showSignupOnError());
                                } else if (jObject.getInt("res") == -15) {
                                    DataService.showAlert(this, getResources().getString(R.string.loginfailTitle), "\u06a9\u0627\u0631\u0628\u0631\u06cc \u0634\u0645\u0627 \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 (\u0645\u0648\u0628\u0627\u06cc\u0644) \u062f\u06cc\u06af\u0631\u06cc \u0631\u06cc\u062c\u0633\u062a\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a. \u062a\u0646\u0647\u0627 \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u0632 \u0647\u0645\u0627\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f. \u062f\u0631\u0635\u0648\u0631\u062a\u06cc\u06a9\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 (\u0645\u0648\u0628\u0627\u06cc\u0644) \u062e\u0648\u062f \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0627\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.", getResources().getString(R.string.yes), "", 0, showSignupOnError());
                                } else if (jObject.getInt("res") == -14) {
                                    DataService.showAlert(this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f", getResources().getString(R.string.ErrNewVer), getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                        @Override
                                        public void onDialogFinished(int result) {
                                            ShowSignupDialog(true);
                                            if (jObject.has("url"))

                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jObject.getString("url"))));
                                                } catch (JSONException e) {
                                                    throw new RuntimeException(e);
                                                }
                                            else
                                                DataService.closeTheApp(LoginActivity.this);
                                        }
                                    });
                                } else if (jObject.getInt("res") == -3) {

                                    DataService.showAlert(this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0639\u062f\u0627\u062f \u0632\u064a\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u060c \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u062a\u0648\u0633\u0637 \u0633\u0631\u0648\u0631 \u0628\u0644\u0627\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u0645\u062c\u062f\u062f \u0648\u0631\u0648\u062f \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647", "", 0, new DataService.DialogInterface() {
                                        @Override
                                        public void onDialogFinished(int result) {
                                            DataService.closeTheApp(LoginActivity.this);
                                        }
                                    });
                                } else {
                                    DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.tryagain), getResources().getString(R.string.exit), 0, new DataService.DialogInterface() {
                                        @Override
                                        public void onDialogFinished(int result) {
                                            if (result == 1) {
                                                loadTask(uu, pp, 1);
                                            } else {
                                                DataService.closeTheApp(LoginActivity.this);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored) {
                            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.yes), "", 0, showSignupOnError());
                        }
                    }
            );
            executor.shutdown();
        });
    }

    protected boolean getSetting(JSONObject bres) {
        try {

            if (bres.isNull("Status"))
                DataService.pageStatus = 1;
            else
                DataService.pageStatus = bres.getInt("Status");
            if (DataService.pageStatus == -1)
                return true;

            DataService.id = bres.getInt("id");
            DataService.carType = bres.getInt("typ");
            DataService.idS = String.valueOf(DataService.id);

            if (bres.isNull("payurl"))
                DataService.payURL = "";
            else
                DataService.payURL = bres.getString("payurl");

            if (bres.isNull("Mobile"))
                DataService.driverMobile = "";
            else
                DataService.driverMobile = bres.getString("Mobile");

            if (bres.isNull("mincredit"))
                DataService.minCredit = 0;
            else
                DataService.minCredit = bres.getInt("mincredit");

            if (DataService.payURL.contains("self") || (DataService.payURL.length() < 10 && !DataService.payURL.trim().isEmpty()))
                DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";

            if (bres.isNull("payDef"))
                DataService.payDef = 200000;
            else
                DataService.payDef = bres.getDouble("payDef");

            DataService.isrial = bres.isNull("isrial") || bres.getBoolean("isrial");
            if (DataService.isrial)
                DataService.moneyStr = "\u0631\u064a\u0627\u0644";
            else
                DataService.moneyStr = "\u062a\u0648\u0645\u0627\u0646";

            if (!bres.isNull("curency") && bres.getString("curency").length() > 1) {
                DataService.moneyStr = bres.getString("curency");
                DataService.isrial = true;
                DataService.isothercurency = true;
            } else
                DataService.isothercurency = false;

            DataService.payinternal = bres.isNull("payinternal") || bres.getBoolean("payinternal");

            if (bres.isNull("novacation"))
                DataService.novacation = false;
            else
                DataService.novacation = bres.getBoolean("novacation");

            if (bres.isNull("canReqPayment"))
                DataService.canReqPayment = false;
            else
                DataService.canReqPayment = bres.getBoolean("canReqPayment");

            newVersion = DataService.version;
            if (!bres.isNull("version"))
                newVersion = bres.getDouble("version");

            if (bres.isNull("roundto500"))
                DataService.roundto500 = false;
            else
                DataService.roundto500 = bres.getBoolean("roundto500");
            if (bres.isNull("noEnterZone"))
                DataService.noEnterZone = false;
            else
                DataService.noEnterZone = bres.getBoolean("noEnterZone");

            if (bres.isNull("noChat"))
                DataService.noChat = false;
            else
                DataService.noChat = bres.getBoolean("noChat");

            if (bres.isNull("noVoiceMsg"))
                DataService.noVoiceMsg = true;
            else
                DataService.noVoiceMsg = bres.getBoolean("noVoiceMsg");

            if (bres.isNull("roundcnt"))
                DataService.roundcnt = 1000;
            else
                DataService.roundcnt = bres.getInt("roundcnt");

            if (bres.isNull("connecttime"))
                DataService.connecttime = 2500;
            else
                DataService.connecttime = bres.getInt("connecttime");

            if (bres.isNull("minWithdraw"))
                DataService.minWithdraw = 20000;
            else
                DataService.minWithdraw = bres.getInt("minWithdraw");
            if (bres.isNull("nearDistance"))
                DataService.nearDistance = 0;
            else
                DataService.nearDistance = bres.getInt("nearDistance");



            if (DataService.connecttime == 0)
                DataService.connecttime = 2500;

            if (bres.isNull("NoDuePay"))
                DataService.noDuePay = false;
            else
                DataService.noDuePay = bres.getBoolean("NoDuePay");

            if (bres.isNull("svrmintime"))
                DataService.svrmintime = 0;
            else
                DataService.svrmintime = bres.getInt("svrmintime");

            if (bres.isNull("minPay"))
                DataService.minPay = 0;
            else
                DataService.minPay = bres.getInt("minPay");

            if (bres.isNull("isclientserver"))
                DataService.isclientserver = false;
            else
                DataService.isclientserver = bres.getBoolean("isclientserver");


            if (bres.isNull("DONotShowSvr"))
                DataService.DONotShowSvr = false;
            else
                DataService.DONotShowSvr = bres.getBoolean("DONotShowSvr");

            if (bres.isNull("ownsvr"))
                DataService.ownsvr = false;
            else
                DataService.ownsvr = bres.getBoolean("ownsvr");

            if (bres.isNull("nocallcu"))
                DataService.nocallcu = false;
            else
                DataService.nocallcu = bres.getBoolean("nocallcu");

            if (bres.isNull("calcreal"))
                DataService.calcreal = false;
            else
                DataService.calcreal = bres.getBoolean("calcreal");

            if (bres.isNull("directcalc"))
                DataService.directCalc = false;
            else
                DataService.directCalc = bres.getBoolean("directcalc");

            if (bres.isNull("nogooff"))
                DataService.nogooff = false;
            else
                DataService.nogooff = bres.getBoolean("nogooff");


            if (bres.isNull("save_cu_pos"))
                DataService.save_cu_pos = false;
            else
                DataService.save_cu_pos = bres.getBoolean("save_cu_pos");

            if (bres.isNull("nonosvr"))
                DataService.nonosvr = false;
            else
                DataService.nonosvr = bres.getBoolean("nonosvr");

            if (bres.isNull("nolowerpay"))
                DataService.nolowerpay = false;
            else
                DataService.nolowerpay = bres.getBoolean("nolowerpay");

            if (bres.isNull("noturnout"))
                DataService.noturnout = false;
            else
                DataService.noturnout = bres.getBoolean("noturnout");
            if (bres.isNull("fromDistance"))
                DataService.fromDistance = 0;
            else
                DataService.fromDistance = bres.getInt("fromDistance");
            if (bres.isNull("destDistance"))
                DataService.destDistance = 0;
            else
                DataService.destDistance = bres.getInt("destDistance");
            if (bres.isNull("showGrabTimer"))
                DataService.showGrabTimer = false;
            else
                DataService.showGrabTimer = bres.getBoolean("showGrabTimer");
            if (bres.isNull("collectpos"))
                DataService.collectpos = false;
            else
                DataService.collectpos = bres.getBoolean("collectpos");
            if (bres.isNull("helpURL"))
                DataService.helpURL = "";
            else
                DataService.helpURL = bres.getString("helpURL");

            if (bres.isNull("callToOpNumber"))
                DataService.callToOpNumber = "";
            else
                DataService.callToOpNumber = bres.getString("callToOpNumber");

            if (bres.isNull("collectpos"))
                DataService.collectpos = false;
            else
                DataService.collectpos = bres.getBoolean("collectpos");
            if (bres.isNull("destmenu"))
                DataService.destmenu = false;
            else
                DataService.destmenu = bres.getBoolean("destmenu");

            if (bres.isNull("oneHour"))
                DataService.oneHour = false;
            else
                DataService.oneHour = bres.getBoolean("oneHour");

            if (bres.isNull("PlayCall"))
                DataService.playCall = false;
            else
                DataService.playCall = bres.getBoolean("PlayCall");

            if (bres.isNull("P_Chat"))
                DataService.P_Chat = true;
            else
                DataService.P_Chat = bres.getBoolean("P_Chat");

            if (bres.isNull("P_FreeSvr"))
                DataService.P_FreeSvr = true;
            else
                DataService.P_FreeSvr = bres.getBoolean("P_FreeSvr");

            if (bres.isNull("P_PSvr"))
                DataService.P_PSvr = true;
            else
                DataService.P_PSvr = bres.getBoolean("P_PSvr");

            if (bres.isNull("P_OwnSvr"))
                DataService.P_OwnSvr = true;
            else
                DataService.P_OwnSvr = bres.getBoolean("P_OwnSvr");

            if (bres.isNull("P_MSG"))
                DataService.P_MSG = true;
            else
                DataService.P_MSG = bres.getBoolean("P_MSG");

            if (bres.isNull("P_Vacation"))
                DataService.P_Vacation = true;
            else
                DataService.P_Vacation = bres.getBoolean("P_Vacation");

            if (bres.isNull("P_CuBlock"))
                DataService.P_CuBlock = true;
            else
                DataService.P_CuBlock = bres.getBoolean("P_CuBlock");


            if (bres.isNull("noChangeFinalPrice"))
                DataService.noChangeFinalPrice = false;
            else
                DataService.noChangeFinalPrice = bres.getBoolean("noChangeFinalPrice");

            if (bres.isNull("noChangeDes"))
                DataService.noChangeDes = false;
            else
                DataService.noChangeDes = bres.getBoolean("noChangeDes");

            if (bres.isNull("onZeroAddCalPrice"))
                DataService.onZeroAddCalPrice = false;
            else
                DataService.onZeroAddCalPrice = bres.getBoolean("onZeroAddCalPrice");

            if (!bres.isNull("url"))
                DataService.download_url = bres.getString("url");
            if (!bres.isNull("voice"))
                DataService.voiceList = bres.getJSONArray("voice");

            if (!bres.isNull("voiceA"))
                DataService.voiceA = bres.getString("voiceA");
            if (!bres.isNull("voiceB"))
                DataService.voiceB = bres.getString("voiceB");
            if (!bres.isNull("voiceC"))
                DataService.voiceC = bres.getString("voiceC");
            if (!bres.isNull("voiceD"))
                DataService.voiceD = bres.getString("voiceD");
            if (!bres.isNull("voiceE"))
                DataService.voiceE = bres.getString("voiceE");
            if (!bres.isNull("voiceF"))
                DataService.voiceF = bres.getString("voiceF");
            if (!bres.isNull("voiceG"))
                DataService.voiceG = bres.getString("voiceG");
            if (!bres.isNull("voiceH"))
                DataService.voiceH = bres.getString("voiceH");
            if (!bres.isNull("voiceI"))
                DataService.voiceI = bres.getString("voiceI");

            // lines alternate between service name and price; a trailing '%' marks a percentage
            if (!bres.isNull("serviceList") && bres.getString("serviceList").length() > 3) {
                String[] s = bres.getString("serviceList").split(System.getProperty("line.separator"));
                int len = (int) Math.floor(s.length / 2.);
                DataService.serviceListName = new String[len];
                DataService.serviceListPrice = new double[len];

                DataService.serviceListIsPersent = new boolean[len];
                int cnt = 0;
                for (int i = 0; i < s.length - 1; i += 2) {
                    DataService.serviceListName[cnt] = s[i].trim();
                    s[i + 1] = s[i + 1].substring(0, s[i + 1].length() - 1);
                    if (s[i + 1].charAt(s[i + 1].length() - 1) == '%') {
                        DataService.serviceListIsPersent[cnt] = true;
                        DataService.serviceListPrice[cnt] = Double.parseDouble(s[i + 1].substring(0, s[i + 1].length() - 1));
                    } else {
                        DataService.serviceListIsPersent[cnt] = false;
                        DataService.serviceListPrice[cnt] = Double.parseDouble(s[i + 1]);
                    }
                    cnt++;
                }
            }
        }catch (Exception e){
            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.ok), null, 0, null);

            return false;
        }
        try
        {

        if(!bres.isNull("msgs"))
        {
            JSONArray arr= bres.getJSONArray("msgs");
            DataService.msgs = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                DataService.msgs[i] = arr.getString(i);
            }
        }
        }catch (Exception e){
        }

        try {
            if (!bres.isNull("carTyp")) {
                JSONArray arr = bres.getJSONArray("carTyp");
                DataService.carTypName = new String[arr.length()];
                DataService.stopMinPrice = new double[arr.length()];

                DataService.carTypIds = new int[arr.length()];
                DataService.carTypBackInc = new double[arr.length()];
                DataService.carTypStartPrice = new double[arr.length()];
                DataService.carTypMinPrice = new double[arr.length()];
                DataService.carTypKmPrice = new double[arr.length()];
                DataService.carTypExtraKMPrice = new double[arr.length()];
                DataService.carTypExtraKM = new double[arr.length()];
                DataService.carTypMinKM = new double[arr.length()];
                DataService.carTypNightInc = new double[arr.length()];
                DataService.carTypNightStart = new int[arr.length()];
                DataService.carTypNightEnd = new int[arr.length()];
                DataService.totalPrice = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    DataService.carTypName[i] = arr.getJSONObject(i).getString("name");
                    DataService.carTypIds[i] = arr.getJSONObject(i).getInt("id");
                    DataService.carTypBackInc[i] = arr.getJSONObject(i).getDouble("backinc");


                    if (arr.getJSONObject(i).has("DstartPrice")) {
                        DataService.carTypStartPrice[i] = arr.getJSONObject(i).getDouble("DstartPrice");
                        DataService.carTypMinPrice[i] = arr.getJSONObject(i).getDouble("DminPrice");
                        DataService.carTypKmPrice[i] = arr.getJSONObject(i).getDouble("DkmPrice");
                        DataService.carTypExtraKMPrice[i] = arr.getJSONObject(i).getDouble("DextraKMPrice");
                        DataService.carTypExtraKM[i] = arr.getJSONObject(i).getDouble("DextraKM");
                        DataService.carTypMinKM[i] = arr.getJSONObject(i).getDouble("DminKM");
                    } else {
                        DataService.carTypStartPrice[i] = arr.getJSONObject(i).getDouble("startPrice");
                        DataService.carTypMinPrice[i] = arr.getJSONObject(i).getDouble("minPrice");
                        DataService.carTypKmPrice[i] = arr.getJSONObject(i).getDouble("kmPrice");
                        DataService.carTypExtraKMPrice[i] = arr.getJSONObject(i).getDouble("extraKMPrice");
                        DataService.carTypExtraKM[i] = arr.getJSONObject(i).getDouble("extraKM");
                        DataService.carTypMinKM[i] = arr.getJSONObject(i).getDouble("minKM");
                    }
                    if (arr.getJSONObject(i).has("totalPrice"))
                        DataService.totalPrice[i] = "-" + arr.getJSONObject(i).getString("totalPrice") + "-";
                    else
                        DataService.totalPrice[i] = "";

                    if (arr.getJSONObject(i).has("stopMinPrice")) {
                        DataService.stopMinPrice[i] = arr.getJSONObject(i).getDouble("stopMinPrice");
                    } else
                        DataService.stopMinPrice[i] = 0;

                    if (arr.getJSONObject(i).has("nightInc")) {
                        DataService.carTypNightInc[i] = arr.getJSONObject(i).getDouble("nightInc");
                        DataService.carTypNightStart[i] = arr.getJSONObject(i).getInt("nightStart");
                        DataService.carTypNightEnd[i] = arr.getJSONObject(i).getInt("nightEnd");
                    }
                }
            }
            DataService.showturn = (bres.getInt("showturn") == 1);

            DataService.zones = bres.getJSONArray("zones");
            DataService.zoneList.clear();
            try {
                for (int i = 0; i < DataService.zones.length(); i++) {
                    JSONObject curZone = DataService.zones.getJSONObject(i);
                    Istgah arz = new Istgah();
                    arz.id = curZone.getInt("ID");
                    arz.name = curZone.getString("Name");
                    if (curZone.has("Lat1")) {
                        try {
                            arz.lat1 = curZone.getDouble("Lat1");
                        } catch (JSONException e) {
                            arz.lat1 = 0;
                        }
                        try {
                            arz.lat2 = curZone.getDouble("Lat2");
                        } catch (JSONException e) {
                            arz.lat2 = 0;
                        }
                        try {
                            arz.lng1 = curZone.getDouble("Long1");
                        } catch (JSONException e) {
                            arz.lng1 = 0;
                        }
                        try {
                            arz.lng2 = curZone.getDouble("Long2");
                        } catch (JSONException e) {
                            arz.lng2 = 0;
                        }
                    }
                    DataService.zoneList.add(arz);
                }
            } catch (JSONException e) {
                // an unreadable zone ends the zone list without failing the login
            }

            if (DataService.pageStatus >= 2) {
                if (!bres.isNull("svr")) {
                    DataService.service = DataService.regulateService(bres.getJSONObject("svr"));
                    try {
                        DataService.cuID = DataService.service.getInt("CuID");
                    } catch (Exception ignored) {
                    }

                    try {
                        DataService.SID = DataService.service.getInt("ID");
                        DataService.callID = DataService.service.getInt("CallID");
                        DataService.STyp = DataService.service.getInt("Typ");
                        DataService.canceledCallID = DataService.callID;
                    } catch (Exception e) {
                        DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.ok), null, 0, null);
                        return false;
                    }
                }
            }
            if (bres.has("svr_list")) {
                if (bres.isNull("svr_list"))
                    DataService.svr_list = null;
                else
                    DataService.svr_list = bres.getJSONArray("svr_list");

            }
        }catch (Exception e){
            DataService.showAlert(this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.ok), null, 0, null);
            return false;
        }
        try
        {

            if (bres.isNull("CancelSvr"))
                DataService.NoCancelSvr = true;
            else
                DataService.NoCancelSvr = !bres.getBoolean("CancelSvr");

            if(!bres.isNull("CancelSvrDes"))
                DataService.CancelSvrDes = bres.getJSONArray("CancelSvrDes");
        }catch (Exception e){
        }

        return true;
    }

    private DataService.DialogInterface showSignupOnError() {

        ShowSignupDialog(true);
        return null;
    }

    public void startAnim() {
        stopAnim();
        timerAnim = new Timer();
        timerAnimTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    AnimC++;
                    if (AnimC == 3)
                        AnimC = 0;
                    if (AnimC == 0)
                        progressI.setImageResource(R.mipmap.load1);
                    else if (AnimC == 1)
                        progressI.setImageResource(R.mipmap.load2);
                    else
                        progressI.setImageResource(R.mipmap.load3);

                });
            }
        };
        AnimC = 0;
        timerAnim.schedule(timerAnimTask, 1000, 1000);
    }

    private void stopAnim() {
        if (timerAnim != null) {
            timerAnim.cancel();
            timerAnim = null;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataService.closeTheApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void ShowSignupDialog(boolean b) {
        if (b) {
            stopAnim();
            progressL.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
        } else {
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }
    public ImageView progressI;
    private void init() {
        progressL = findViewById(R.id.progL);
        bkL = findViewById(R.id.bkL);
        signupL = findViewById(R.id.signupL);
        progressI = findViewById(R.id.progressI);

        TextView T1 = findViewById(R.id.T1);
        T1.setTypeface(DataService.Titr);
        TextView T2 = findViewById(R.id.T2);
        T2.setTypeface(DataService.Yekan);
        TextView T3 = findViewById(R.id.T3);
        T3.setTypeface(DataService.Titr);
        TextView T4 = findViewById(R.id.T4);
        T4.setTypeface(DataService.Titr);
        TextView mob = findViewById(R.id.phone);
        mob.setTypeface(DataService.Yekan);
        TextView pass = findViewById(R.id.pass);
        pass.setTypeface(DataService.Yekan);
        Button signupB = findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Yekan);
    }

    public double newVersion;
}
