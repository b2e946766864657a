package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the video at the extra "url".
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
