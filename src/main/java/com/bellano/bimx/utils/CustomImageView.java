/*
 * An ImageView that shows the default preview drawable instead of a blank view when it is given a
 * null bitmap.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellano.bimx.R;

public class CustomImageView extends ImageView
{

	public CustomImageView( Context context )
	{
		super(context);
	}

	public CustomImageView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
	}

	public CustomImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
	    // A null bitmap falls back to the resource image; any other bitmap is shown as usual.
	    if (bm == null) {
	    	this.setImageResource(R.drawable.ic_default_preview);
	    } else {
	    	super.setImageBitmap(bm);
	    }
	}

}
