/*
 * Builds a static screen whose title and message views take the shared Titr and Yekan typefaces
 * from DataService; backClick simply finishes the activity.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {
    public ListView list;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        init();
    }

    public void backClick(View v) {
        finish();
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        TextView msgT = findViewById(R.id.msgT);
        titleT.setTypeface(DataService.Titr);
        msgT.setTypeface(DataService.Yekan);
    }
}
