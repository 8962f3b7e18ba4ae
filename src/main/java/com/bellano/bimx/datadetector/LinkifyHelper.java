/*
 * Turns the text of a TextView into tappable links in two passes. The first uses the platform's
 * built-in Linkify rules for web URLs, e-mail and map addresses. The second is a separate
 * phone-number pass with a custom match filter and transform filter. Phone links need at least
 * nine digits and are rewritten to a tel: URI holding only digits and plus signs.
 */
package com.bellano.bimx.datadetector;

import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Matcher;

public class LinkifyHelper {

    /**
     * The mask leaves out Linkify.PHONE_NUMBERS, so phone numbers are linked only through the
     * filtered pass below.
     */
    public static void setupTextViewForDataDetection(TextView textView) {
        final int linkyPhoneNumbersWithoutStupidCorners = 
                Linkify.EMAIL_ADDRESSES |
                Linkify.WEB_URLS |
                Linkify.MAP_ADDRESSES;
            
        // linkify web URLs, map-addresses and e-mails:
        Linkify.addLinks(textView, linkyPhoneNumbersWithoutStupidCorners);
                          
        // match filter for phone numbers only:
        Linkify.MatchFilter mf = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                // Counts digits inside the match and accepts as soon as the ninth is seen. "(555)
                // 123-4567" reaches nine at its second-to-last digit and is linked, while
                // "555-1234" has seven and is not.
                int digitsCount = 0;
                for (int i = start; i < end; i++) {
                    boolean isDigit = Character.isDigit(s.charAt(i));
                    if (isDigit) {
                        digitsCount++;
                    }
                    
                    if (digitsCount >= 9) { // TODO: what is a reasonable mimimum?
                        return true;    
                    }
                }
                return false;
            }
        };
                    
        // transform filter for phone numbers only:
        Linkify.TransformFilter tf = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String url) {
                // Keeps only digits and '+', so "(555) 123-4567" becomes "5551234567" before the
                // tel: prefix is added.
                return Patterns.digitsAndPlusOnly(matcher);
            }
        };
        
        final String TEL_SCHEME = "tel:";
        
        // The pattern-based overload adds spans on top of the existing ones and prefixes each
        // transformed match with the scheme.
        Linkify.addLinks(textView, Patterns.PHONE, TEL_SCHEME, 
                         mf, tf);
    }  
    
}
