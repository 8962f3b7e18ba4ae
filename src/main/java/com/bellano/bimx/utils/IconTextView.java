/*
 * A TextView that draws its text in a font loaded from the asset icobimx.ttf, shared by all
 * instances through a static field. Callers pass two string resource ids to setup(), which shows
 * the first one. setActive() then switches between the two, and an id of zero or less shows empty
 * text.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

//------------------------------------------------------------------------------
/**
 * Helper class for setting and changing a TextView containing a single icon character and a mapped font
 * 
 */
//------------------------------------------------------------------------------
public class IconTextView extends TextView {
    
    private static final String TAG = "IconTextView";
    
    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setTypeFace(context);
    }
    
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setTypeFace(context);
    }
 
    public IconTextView(Context context) {
        super(context);
    
        setTypeFace(context);
    }
    
    /**
     * Loaded by the first view constructed and reused by every later one, so later views do not
     * read the asset again while the field stays set.
     */
    public static Typeface mIconTypeface = null;
    int mSelected;
    int mUnselected;
    
    private void setTypeFace(Context context) {
        if( mIconTypeface == null ) {
            mIconTypeface  = Typeface.createFromAsset(context.getAssets(), "icobimx.ttf");
        }
        this.setTypeface(mIconTypeface);
    }
    
    public void setup( int unselected, int selected ) {
        this.setText(unselected);
        mUnselected = unselected;
        mSelected = selected;
    }
    
    /**
     * Resource ids are positive, so 0 falls through to empty text rather than a lookup of id 0. 0
     * is also the field default when setup() was never called.
     */
    public void setActive( boolean active ) {
        if( active ) {
            if( mSelected > 0 ) setText(mSelected); else setText("");
        } else {
            if( mUnselected > 0 ) setText(mUnselected); else setText("");
        }
    }
}
