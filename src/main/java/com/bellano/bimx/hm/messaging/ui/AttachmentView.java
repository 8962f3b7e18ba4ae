/*
 * ImageView for attachments that adds no behaviour and only passes through the three standard view
 * constructors.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AttachmentView extends ImageView
{
	public AttachmentView(Context context)
	{
		super(context);
	}

	public AttachmentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
