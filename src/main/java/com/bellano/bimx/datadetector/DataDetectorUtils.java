/*
 * Decides which kind of link a string is by testing URL, e-mail, phone number and address in that
 * order and returning the first match, so text that fits several checks is reported as the
 * earliest. The URL and e-mail tests apply the platform Patterns regexes to the whole string,
 * while the phone test is a hand-written character scan.
 */
package com.bellano.bimx.datadetector;

import android.util.Patterns;

public class DataDetectorUtils {
    
    /**
     * Null returns None instead of reaching the checks, which all need a non-null string.
     */
    public static DetectedDataType detectDataType(String text) {
        if (null == text) {
            return DetectedDataType.None;
        }
        
        if (isURL(text)) {
            return DetectedDataType.URL;
        }
        
        if (isEmail(text)) {
            return DetectedDataType.Email;
        }
        
        if (isPhoneNumber(text)) {
            return DetectedDataType.PhoneNumber;
        }
        
        if (isAddress(text)) {
            return DetectedDataType.Address;
        }
        
        return DetectedDataType.None;
    }

    public static boolean isURL(String text) {
        // matches() requires the entire string to be a URL, not just to contain one.
        return Patterns.WEB_URL.matcher(text).matches();
    }
    
    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
    
    /**
     * Accepts only digits and the delimiters space, + - ( ) /, and requires at least ten digits.
     * For example, "+36 (1) 555-1234" has 2+1+7 = 10 digits and passes, "555-1234" has 7 and
     * fails, and any letter fails at once. Empty text counts 0 digits and returns false. text must
     * not be null.
     */
    public static boolean isPhoneNumber(String text) {
        text = text.toLowerCase();
        text = text.trim();

        int digitCount = 0;
        
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);

            switch (character) {
            // accepted delimiters:
            case ' ':
            case '+':
            case '-':
            case '(':
            case ')':
            case '/':
                break;
 
            // digits:                
            case '0':    
            case '1':    
            case '2':    
            case '3':    
            case '4':    
            case '5':    
            case '6':    
            case '7':    
            case '8':    
            case '9':    
                digitCount++;
                break;

            // any other character is rejected:
            default:
                return false;
            }
        }

        // minimum number length enforced: 
        return (digitCount >= 10);
    }
    
    public static boolean isAddress(String text) {
        return false;
    }
    
}
