/*
 * Classifies a piece of text with DataDetectorUtils.detectDataType and passes it to the matching
 * system activity: a map query for addresses, a send-mail chooser for e-mail, a browser view for
 * URLs and the dialer for phone numbers. Each branch trims the text, logs the intent it builds and
 * catches any exception from starting the activity, so a missing handler app only produces a log
 * entry. Text classified as None falls into the default branch, and nothing happens.
 */
package com.bellano.bimx.datadetector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bellano.bimx.R;
import com.bellano.bimx.utils.XLog;

public class DataDetectorUIHelper {

    /**
     * context must be able to start activities. detectedText is classified untrimmed, and each
     * branch trims it only before building its URI.
     */
    public static void handleDetectedDataTypeSpecificAction(Context context, String detectedText) {
        DetectedDataType dataType = DataDetectorUtils.detectDataType(detectedText);
        
        switch (dataType) {
        case Address:
            {
                String address = detectedText.trim();
              
                XLog.d("ElementPropertiesController", "Invoking the Android map action... Address: " + address);
                try {
                    // The 0,0 coordinates are a fixed centre, and the encoded query carries the
                    // address, so "Main St 1" becomes geo:0,0?q=Main%20St%201.
                    Uri addressUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
                    Intent mapActivityIntent = new Intent(Intent.ACTION_VIEW, addressUri);
                    // Pinning the package limits the intent to that maps app. If it is not
                    // installed, startActivity throws and the catch below logs it.
                    mapActivityIntent.setPackage("com.google.android.apps.maps");
                    context.startActivity(mapActivityIntent);
                } catch (Exception ex) {
                    XLog.e("ElementPropertiesController", "An error occurred while invoking the Android map action... Address: " + address, ex);
                    ex.printStackTrace();
                }
            }
            break;
            
        case Email:
            {
                String emailAddress = detectedText.trim();
                try {
                    XLog.d("ElementPropertiesController", "Invoking the Android e-mail sending action... E-mail address: " + emailAddress);
                    // ACTION_SEND wrapped in a chooser lets the user pick which installed app
                    // sends the mail.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/html");                
                    // EXTRA_EMAIL expects an array of recipients, here just the one detected
                    // address.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
                    // The subject is fixed and the body starts empty.
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BIMx");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");   
                    // The chooser title is the string resource with every "..." removed.
                    context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.datadetector_send_mail_intent_title).replace("...", "")));
                } catch (Exception ex) {
                    XLog.e("ElementPropertiesController", "An error occurred while invoking the Android e-mail sending action... E-mail address: " + emailAddress, ex);
                    ex.printStackTrace();
                }
            }
            break;
            
        case URL:
            {
                String url = detectedText.trim();
                XLog.d("ElementPropertiesController", "Invoking the Android URL viewing action... URL: " + url);
                if (!url.contains("://")) {
                    url = "http://" + url;
                }               
                try {
                    // No package is set, so any app that handles ACTION_VIEW for the URI may open
                    // it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ex) {
                    XLog.e("ElementPropertiesController", "An error occurred while invoking the Android URL viewing action... URL: " + url, ex);
                    ex.printStackTrace();
                }
            }
            break;
            
        case PhoneNumber:
            {
                String phoneNumber = detectedText.trim();
                XLog.d("ElementPropertiesController", "Invoking the Android phone dial action... Phone number: " + phoneNumber);
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only fills in the dialer without calling. The number is passed
                    // as trimmed, still with its spaces, dashes and brackets.
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    context.startActivity(callIntent);
                } catch (Exception ex) {
                    XLog.e("ElementPropertiesController", "An error occurred while invoking the Android phone dial action... Phone number: " + phoneNumber, ex);
                    ex.printStackTrace();
                }
            }
            break;
            
        default:
            break;
        
        }
    }       
    
}
