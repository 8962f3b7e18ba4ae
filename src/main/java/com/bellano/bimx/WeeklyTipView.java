/*
 * Displays a weekly tip in a web view, with a done button and a do-not-show checkbox, on behalf of
 * a ModelBrowserActivity set through the setter. The caller loads a tip along with its hash. When
 * the dialog closes, onDialogDismissed saves that hash as the last shown tip, applies the checkbox
 * and clears the hash.
 */
package com.bellano.bimx;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.WeeklyTipHelper;

public class WeeklyTipView extends LinearLayout {

  private static final String LOG_TAG = "WeeklyTipView";

  private ModelBrowserActivity mModelBrowserActivity;
  /**
   * Hash of the tip on screen. It is null before any load and after dismissal.
   */
  private String mCurrentWeeklyTipHash;
  private CheckBox mDoNotShowWeeklyTipsCheckBox;


  public WeeklyTipView(Context context) {
    super(context);
    init();
  }

  public WeeklyTipView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init();
  }

  public WeeklyTipView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init();
  }

  public ModelBrowserActivity getModelBrowserActivity() {
    return mModelBrowserActivity;
  }

  public void setModelBrowserActivity(ModelBrowserActivity modelBrowserActivity) {
    mModelBrowserActivity = modelBrowserActivity;
  }

  private void init() {
    setOrientation(HORIZONTAL);
    LayoutInflater.from(getContext()).inflate(R.layout.weekly_tip_view, this);

    TextView doneButton = (TextView) findViewById(R.id.done_button);
    doneButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mModelBrowserActivity.hideWeeklyTipView();
      }
    });

    mDoNotShowWeeklyTipsCheckBox = (CheckBox) findViewById(R.id.do_not_weekly_tips_checkbox);
    // The box starts checked when weekly tips are already disabled in the settings.
    mDoNotShowWeeklyTipsCheckBox.setChecked(!SettingsHelper.isWeeklyTipsEnabled(getContext()));
  }

  public void loadWeeklyTip(String weeklyTipHash) {
    mCurrentWeeklyTipHash = weeklyTipHash;

    WebView webView = (WebView) findViewById(R.id.web_view);

    // The mixed-content mode setting exists only from API 21 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // The loaded address comes from WeeklyTipHelper alone, so the hash is kept only for the record
    // made on dismissal.
    webView.loadUrl(WeeklyTipHelper.getWeeklyTipContentUrl());

  }

  public void onDialogDismissed() {
    registerWeeklyTipAsShown();
    // Checking the box only ever turns tips off. An unchecked box leaves the stored setting
    // unchanged.
    if (mDoNotShowWeeklyTipsCheckBox.isChecked())
      SettingsHelper.setWeeklyTipsEnabled(getContext(), false);
    // The hash is cleared last, so a second dismissal without a new load records nothing.
    unloadWeeklyTip();
  }

  private void registerWeeklyTipAsShown() {
    if (mCurrentWeeklyTipHash != null)
      SettingsHelper.setLastWeeklyTipHash(getContext(), mCurrentWeeklyTipHash);
  }

  private void unloadWeeklyTip() {
    mCurrentWeeklyTipHash = null;
  }

}
