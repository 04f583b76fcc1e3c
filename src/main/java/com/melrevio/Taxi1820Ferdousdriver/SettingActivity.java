/*
 * Shows the driver settings and keeps them in the DataService.settings preferences. onCreate binds
 * the views and, unless DataService.onlyOneMap is set, fills the map-type selector from
 * DataService.mapType. onResume loads the two checkboxes from preferences, and onStop writes them
 * back together with the map choice, so edits are stored whenever the screen leaves view. The
 * remaining buttons open the password screen or a download link.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    public ListView list;
    Spinner maptypeC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();

        // With a single map the whole map-type row is hidden, and onStop leaves the stored maptype
        // unchanged.
        if(DataService.onlyOneMap){
            findViewById(R.id.maptyleL).setVisibility(View.GONE);}
        else{
            // Position 0 is online and position 1 offline; onStop maps them back to ONLINE and
            // OSM.
            String[] maps=new String[] {"آنلاین","آفلاین"};
            maptypeC.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_list,maps));
            if(DataService.mapType.equals("ONLINE"))maptypeC.setSelection(0);
            else maptypeC.setSelection(1);

        }
    }

    public void passwordchangeClick(View view) {
        startActivity(new Intent(this, PasswordActivity.class));
    }

    public void updateClick(View view) {
        // A download_url of two or more characters is opened as given; otherwise the APK path on
        // DataService.IP1 is opened over plain HTTP.
        if(DataService.download_url.length()>1)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.download_url)));
        else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+DataService.IP1 +"/mc/download/appDriver.apk")));
    }
    public void backClick(View view) {
        finish();
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        titleT = findViewById(R.id.maptyleT);
        titleT.setTypeface(DataService.Titr);

        Button b = findViewById(R.id.updateB);
        b.setTypeface(DataService.Titr);

        b = findViewById(R.id.passwordchangeB);
        b.setTypeface(DataService.Titr);

        CheckBox c = findViewById(R.id.remainOn);
        c.setTypeface(DataService.Titr);
        c = findViewById(R.id.chatSound);
        c.setTypeface(DataService.Titr);

        maptypeC=findViewById(R.id.maptypeC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putBoolean("remainOn", ((CheckBox) findViewById(R.id.remainOn)).isChecked());
        // chatSound also updates the in-memory DataService value at once, while remainOn is only
        // written to preferences.
        DataService.chatSound = ((CheckBox) findViewById(R.id.chatSound)).isChecked();
        editor.putBoolean("chatSound", DataService.chatSound);
        if (!DataService.onlyOneMap) {
            if (maptypeC.getSelectedItemPosition() == 0)
                editor.putString("maptype", "ONLINE");
            else
                editor.putString("maptype", "OSM");
        }

        // apply writes asynchronously, so onStop does not wait for the disk.
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CheckBox) findViewById(R.id.remainOn)).setChecked(DataService.settings.getBoolean("remainOn", false));
        ((CheckBox) findViewById(R.id.chatSound)).setChecked(DataService.settings.getBoolean("chatSound", true));
    }
}
