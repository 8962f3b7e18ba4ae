/*
 * Draws a horizontal bar by filling the whole view with a background color, then painting a
 * rectangle from the left edge sized by value relative to max. Both paints are created on the
 * first draw from color resources.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bellano.bimx.R;

public class ProgressBarView extends View
{
	public int max = 100;
	public int value;

	private Paint mPaint;
	private Paint mBackPaint;

	public ProgressBarView(Context context)
	{
		super(context);
	}

	public ProgressBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProgressBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Example: a width of 201 with value 50 and max 100 gives 200 × 0.5 = 100 pixels. Value is
		// not clamped to max.
		int w = (int) ((double) (getWidth() - 1) * (((double) value) / ((double) max)));

		if( mPaint == null )
		{
			mPaint = new Paint();
			mPaint.setColor(getContext().getResources().getColor(R.color.model_update_progressbar_activecolor));

			mBackPaint = new Paint();
			mBackPaint.setColor(getContext().getResources().getColor(R.color.model_update_progressbar_bgcolor));
		}

		canvas.drawRect(0, 0, getWidth(), getHeight(), mBackPaint);
		canvas.drawRect(0, 0, w, getHeight(), mPaint);
	}
}
