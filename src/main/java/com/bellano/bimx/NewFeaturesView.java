/*
 * Shows a horizontal panel, inflated from a layout resource, that holds a web view with a help
 * page and a done button. The owning ModelBrowserActivity is supplied through the setter, and the
 * done button calls back into it to hide the panel.
 */
package com.bellano.bimx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.help.HelpPagerAdapter;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;

public class NewFeaturesView extends LinearLayout {

  private static final String LOG_TAG = "NewFeaturesView";

  private ModelBrowserActivity mModelBrowserActivity;


  public NewFeaturesView(Context context) {
    super(context);
    init();
  }

  public NewFeaturesView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init();
  }

  public NewFeaturesView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init();
  }

  public ModelBrowserActivity getModelBrowserActivity() {
    return mModelBrowserActivity;
  }

  public void setModelBrowserActivity(ModelBrowserActivity modelBrowserActivity) {
    mModelBrowserActivity = modelBrowserActivity;
  }

  /**
   * Every constructor ends here, so the layout is inflated once into this view, and the
   * findViewById lookups below work only after that inflate.
   */
  private void init() {
    setOrientation(HORIZONTAL);
    LayoutInflater.from(getContext()).inflate(R.layout.new_features_view, this);

    TextView doneButton = (TextView) findViewById(R.id.done_button);
    doneButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The activity field is read only when the button is tapped, so setModelBrowserActivity
        // must be called before the user can tap done.
        mModelBrowserActivity.hideNewFeaturesView();
      }
    });

    WebView webView = (WebView) findViewById(R.id.web_view);
    // The address comes from the help adapter's URL builder, given its path postfix, and is loaded
    // once when the view is created.
    String url = HelpPagerAdapter.getHelpUrl(HelpPagerAdapter.getHelpPathPostfix());
    webView.loadUrl(url);
  }

}
