/*
 * Plays a video link by loading it in a full-screen WebView with JavaScript on, taking the address
 * from the "url" extra.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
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
        String url = getIntent().getStringExtra("url");
        // PublicAdapter hands on a www link without its scheme.
        webView.loadUrl(Uri.parse(url).getScheme() == null ? URLUtil.guessUrl(url) : url);
    }
}
