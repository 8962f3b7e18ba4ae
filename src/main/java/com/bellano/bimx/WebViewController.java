/*
 * An embeddable layout that wraps a web view with the same settings as WebViewActivity. Callers
 * push pages into it through loadUrl after construction.
 */
package com.bellano.bimx;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewController extends LinearLayout {

  private LayoutInflater mInflater;
  private WebView mWebView;

  public WebViewController(Context context) {
    super(context);
    mInflater = LayoutInflater.from(context);
    // The inflate must come before the lookup, because the web view is part of the inflated
    // layout.
    mInflater.inflate(R.layout.view_webview, this);

    mWebView = (WebView) findViewById(R.id.web_view);

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setAppCacheEnabled(true);
    webSettings.setAppCachePath(BaseApplication.getInstance().getCacheDir().getAbsolutePath());
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setGeolocationEnabled(false);
    webSettings.setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new Callback());
  }

  public void loadUrl(String url) {
    mWebView.loadUrl(url);
  }

  private class Callback extends WebViewClient {

    /**
     * Returning false lets the web view load each requested page itself, so tapped links stay
     * inside this view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return false;
    }
  }
}
