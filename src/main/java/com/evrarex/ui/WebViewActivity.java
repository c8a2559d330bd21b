package com.evrarex.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The in-app browser that AppConfigPlugin.openWebView starts for http(s) URLs. A navigation to one of
 * the app's own hosts hands the URL back to the web layer and closes it.
 */
public class WebViewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The String overload also serves the WebResourceRequest one, which calls it by default.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!AppConfigPlugin.isAppHost(WebViewActivity.this, Uri.parse(url).getHost())) {
                    return false;
                }
                AppConfigPlugin.notifyReturnToApp(url);
                finish();
                return true;
            }
        });
        setContentView(webView);

        // Templates without {{hostname}} pass through resolveHostname unchanged.
        webView.loadUrl(AppConfigPlugin.resolveHostname(this, getIntent().getStringExtra("url")));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Every close finishes the Activity; a configuration change destroys it without finishing.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            AppConfigPlugin.notifyWebViewClosed();
        }
    }
}
