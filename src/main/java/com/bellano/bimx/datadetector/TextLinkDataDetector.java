/*
 * Finds the first word in free text that is an e-mail address or URL, splitting on whitespace,
 * commas, semicolons, parentheses and square brackets. containsDetectableLinks is a yes/no wrapper
 * around the same scan.
 */
package com.bellano.bimx.datadetector;

public class TextLinkDataDetector {

    public static DetectedDataPart getFirstDetectableLink(String text) {
        if (null == text) {
            return null;
        }
        
        // A leading delimiter yields an empty first word, which neither check matches, so it is
        // skipped.
        String[] words = text.split("[\\s,;\\n\\t()\\[\\]]+");
        
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            
            // Each word is tested for e-mail before URL, the reverse of detectDataType's order,
            // and the first hit ends the scan. The method returns null when no word matches or
            // text is null.
            if (DataDetectorUtils.isEmail(word)) {
                return new DetectedDataPart(word, DetectedDataType.Email);
            }
            if (DataDetectorUtils.isURL(word)) {
                return new DetectedDataPart(word, DetectedDataType.URL);    
            }
        }
        
         return null;
    }
      
    public static boolean containsDetectableLinks(String text) {
        return getFirstDetectableLink(text) != null;
    }
    
}
