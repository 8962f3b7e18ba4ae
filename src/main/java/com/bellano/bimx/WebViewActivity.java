/*
 * Sets up a zoomable web view with app caching, database and DOM storage, then loads the address
 * taken from the launching intent.
 */
package com.bellano.bimx;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that shows one page, passed in the "com.bellano.bimx.Url" extra, inside a
 * JavaScript-enabled web view.
 */
public class WebViewActivity extends AppCompatActivity {

  private WebView mWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_web_view);

    mWebView = (WebView) findViewById(R.id.web_view);
    WebSettings webSettings = mWebView.getSettings();

    // App cache files go in the application's cache directory. Built-in pinch zoom stays on while
    // the on-screen zoom buttons are hidden.
    webSettings.setAppCacheEnabled(true);
    webSettings.setAppCachePath(BaseApplication.getInstance().getCacheDir().getAbsolutePath());
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setGeolocationEnabled(false);
    webSettings.setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link navigation inside this view instead of handing it to
    // another app.
    mWebView.setWebViewClient(new WebViewClient());

    Intent intent = getIntent();
    CharSequence url = intent.getCharSequenceExtra("com.bellano.bimx.Url");
    // When the extra is absent, a fixed default address is loaded instead.
    if (url != null)
      loadUrl(url.toString());
    else
      loadUrl("http://www.google.com");
  }

  /**
   * A null URL is ignored, so the page already shown stays.
   */
  public void loadUrl(String url) {
    if (url == null)
      return;
    mWebView.loadUrl(url);
  }

}
