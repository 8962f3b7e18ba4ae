/*
 * A base activity that listens for two broadcasts while it is resumed. One shows a new-model
 * dialog, except inside ModelBrowserActivity; the other shows the self-signed certificate alert
 * for the host named in the intent. The receivers are registered in onResume and unregistered in
 * onPause, and the static isVisible mirrors that window. The outcome of the certificate alert is
 * kept in static flags, which the alert reports back through onSelfSignedCertificateAlertEnded. A
 * static helper formats byte counts with localized unit names.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.dialogs.ModelHandlingAlert;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.ModelManagerEventHandler;

public class BaseActivity extends Activity {

  BaseApplication getBaseApplication() {
    return (BaseApplication) getApplicationContext();
  }

  public ModelManagerEventHandler getModelManagerEventHandler() {
    return getBaseApplication().getModelManagerEventHandler();
  }

  private static final String TAG = "BaseActivity";

  // dialog numbers
  private static final int DIALOG_PURCHASED_FAVORITE                 = 1;
  private static final int DIALOG_PURCHASED_ITEM                     = 2;
  private static final int DIALOG_FIRST_2D_ITEM_OPEN_DEMO_VIEWER     = 6;
  private static final int DIALOG_FIRST_2D_ITEM_OPEN_DEMO_VIEWER_FAVORITE = 7;
  private static final int DIALOG_FIRST_TW_OPEN_DEMO_VIEWER          = 8;
  private static final int DIALOG_PURCHASED_TW     = 9;
  private static final int DIALOG_SELF_SIGNED_CERT_ALERT = 10;

  private String selfSignedCertificateHost = null;
  /**
   * Static, so it is shared by all subclasses; whichever activity ran onResume or onPause last
   * decides its value.
   */
  public static boolean isVisible = false;
  private BroadcastReceiver mSelfSignedCertReceiver;
  private BroadcastReceiver mGeneralReceiver;
  /**
   * Stays false from the moment the alert is shown until onSelfSignedCertificateAlertEnded runs;
   * allowUseOfSelfSignedCertificate is meaningful only once this is true.
   */
  public static boolean selfSignedCertAlertEnded = false;
  public static boolean allowUseOfSelfSignedCertificate = false;

  @Override
  protected void onResume() {
    super.onResume();
    isVisible = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction("MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN");
    
    // New receivers are created on each resume and paired with the unregister calls in onPause.
    mGeneralReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The check uses the runtime type of the enclosing activity.
    		if(!(BaseActivity.this instanceof ModelBrowserActivity))
    			ModelHandlingAlert.create(ModelHandlingAlert.Type.NewModelArrived).show(getFragmentManager(), "dialog");
    	}
    };
    registerReceiver(mGeneralReceiver, filter);
    
    IntentFilter filter2 = new IntentFilter();
    filter2.addAction("ACTION_SHOW_SELF_SIGNED_CERT_ALERT");
    mSelfSignedCertReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// getStringExtra returns null if the intent has no "HOST" extra.
    		showSelfSignedCertificateAlert(intent.getStringExtra("HOST"));
    	}
    };
    
    registerReceiver(mSelfSignedCertReceiver, filter2);
    
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    isVisible = false;
    unregisterReceiver(mSelfSignedCertReceiver);
    unregisterReceiver(mGeneralReceiver);
  }

  /**
   * Both flags are reset before the dialog opens, so a reader cannot see an answer left over from
   * an earlier alert.
   */
  public void showSelfSignedCertificateAlert(String absoluteServerUrl) {
    selfSignedCertificateHost = absoluteServerUrl;
    allowUseOfSelfSignedCertificate = false;
    selfSignedCertAlertEnded = false;
    LoginAlert.createWithServerName(LoginAlert.Type.SelfSignedCertAlert,
        selfSignedCertificateHost).show(getFragmentManager(), "dialog");
  }

  public void onSelfSignedCertificateAlertEnded(boolean allowUseOfSelfSignedCertificate) {
    BaseActivity.allowUseOfSelfSignedCertificate = allowUseOfSelfSignedCertificate;
    selfSignedCertAlertEnded = true;
  }
  

  /**
   * The thresholds are powers of 1024. Gigabytes keep two decimals, dropping a trailing ".00":
   * 1610612736 gives "1.50", and 2147483648 gives "2". Megabytes and kilobytes use truncating
   * integer division: 1536 gives "1" kilobyte.
   */
  static public String fileSizeToString(Context packageContext, long fileSize) {
    String sizeText;
    if (fileSize >= 1024 * 1024 * 1024) {
      sizeText = String.format("%.2f", (double) fileSize / (1024 * 1024 * 1024));
      if (sizeText.endsWith(".00")) {
        sizeText = sizeText.substring(0, sizeText.length() - 3);
      }
      sizeText += " " + packageContext.getString(R.string.model_preview_view_size_gigabyte);
    } else if (fileSize >= 1024 * 1024) {
      sizeText = (fileSize / (1024 * 1024)) + " " + packageContext.getString(R.string.model_preview_view_size_megabyte);
    } else if (fileSize >= 1024) {
      sizeText = (fileSize / 1024) + " " + packageContext.getString(R.string.model_preview_view_size_kilobyte);
    } else {
      sizeText = fileSize + packageContext.getString(R.string.model_preview_view_size_byte);
    }

    return sizeText;
  }


}
