package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app top-up page: opens the "url" extra from BalanceActivity in a WebView.
 */
public class PayActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        TextView tv = findViewById(R.id.titleT);
        tv.setTypeface(DataService.Titr);
        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // links of the payment page stay inside this screen
        webView.setWebViewClient(new WebViewClient());
        Bundle b = getIntent().getExtras();
        if (b != null && b.getString("url") != null)
            webView.loadUrl(b.getString("url"));
    }
    public void backClick(View view) {
        finish();
    }
}
