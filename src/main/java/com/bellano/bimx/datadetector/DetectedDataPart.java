package com.bellano.bimx.datadetector;

/**
 * Pairs a fragment of text with the type it was detected as. Both are set once in the constructor.
 */
public class DetectedDataPart {

    private String mText;
    private DetectedDataType mDataType;
    
    public DetectedDataPart(String text, DetectedDataType dataType) {
        mText = text;
        mDataType = dataType;
    }
    
    public String getText() {
        return mText;
    }
    
    public DetectedDataType getDataType() {
        return mDataType;
    }
    
    @Override
    public String toString() {
        return mText + " (" + mDataType + ")";
    }
    
}
