/*
 * Draws a round contact badge: a pie with one slice per colour, a white inner disc, a blue inner
 * dot unless the badge is marked empty, and then the photo or a default picture clipped to a
 * circle on top. Callers set colours with setData and a photo with setPhoto before the view draws.
 * The default picture and any photo are scaled to the view size once, on the first draw, and the
 * shader paint is cached until setPhoto clears it.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bellano.bimx.R;

import java.util.ArrayList;

public class ContactDrawView extends ImageView
{
	private RectF mCircleRect = new RectF();
	private RectF mPlaceholderRect = new RectF();
	private RectF mUnreadRect = new RectF();
	private Paint paint = new Paint();
	
	/**
	 * When false, the blue inner disc is drawn.
	 */
	private boolean mEmpty;
	private Bitmap mBitmap;
	/**
	 * Decoded lazily in onDraw; once it is non-null, the first-draw scaling is treated as done.
	 */
	private Bitmap DEFAULT_CONTACT;
	private boolean mShowPhoto = true;
	private ArrayList<Integer> mColors = new ArrayList<Integer>();
	private Paint mContactPaint;
	
	public ContactDrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setData(ArrayList<Integer> colors, boolean empty)
	{
		mColors = colors;
		mEmpty = empty;
	}
	
	public void setData(int color, boolean empty)
	{
		if(mColors == null)
		{
			mColors = new ArrayList<Integer>();
		}
		// Clears in place, so if the list overload was called last this empties the caller's list
		// too.
		mColors.clear();
		mColors.add(color);
		
		mEmpty = empty;
	}
	
	public void setData(int color)
	{
		if(mColors == null)
		{
			mColors = new ArrayList<Integer>();
		}
		mColors.clear();
		mColors.add(color);
		
		mEmpty = false;
	}
	
	public void setPhoto(Bitmap b)
	{
		mBitmap = b;
		mContactPaint = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(mColors!=null && mColors.size() > 0)
		{
			int w = getWidth();
			int h = getHeight();
			
			mCircleRect.left = 0f;
			mCircleRect.top = 0f;
			mCircleRect.right = w;
			mCircleRect.bottom = h;
			
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			
			// Integer split of the circle: three colours give 120 degrees each, while seven give
			// 51 each, 357 in all, leaving a 3-degree gap. Slices start at 3 o'clock and run
			// clockwise.
			int div = 360 / mColors.size();
			int angle = 0;
			for(int i = 0 ; i < mColors.size() ; ++i)
			{
				Integer color = mColors.get(i);
				paint.setColor(color);
				canvas.drawArc(mCircleRect, angle, div, true, paint);
				angle += div;
			}
			
			// White disc inset by 15% on each side, e.g. a 200 px view gives a disc from 30 to 170
			// px.
			mPlaceholderRect.left = (w / 100f) * 15f;
			mPlaceholderRect.top = (h / 100f) * 15f;
			mPlaceholderRect.right = w - mPlaceholderRect.left;
			mPlaceholderRect.bottom = h - mPlaceholderRect.top;
			paint.setColor(Color.WHITE);
			canvas.drawArc(mPlaceholderRect, 0f, 360f, true, paint);
			
			if(!mEmpty)
			{
				// Blue disc inset by 20%, e.g. 40 to 160 px on a 200 px view.
				mUnreadRect.left = (w / 100f) * 20f;
				mUnreadRect.top = (h / 100f) * 20f;
				mUnreadRect.right = w - mUnreadRect.left;
				mUnreadRect.bottom = h - mUnreadRect.top;
				paint.setColor(Color.BLUE);
				canvas.drawArc(mUnreadRect, 0f, 360f, true, paint);
			}
		}
		
		// Runs once per view, on the first draw, when the size is known; a photo set after this is
		// not rescaled here.
		if(DEFAULT_CONTACT == null)
		{
			DEFAULT_CONTACT = BitmapFactory.decodeResource(getResources(), R.drawable.profile4);
			
			int size4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
			
			DEFAULT_CONTACT = Bitmap.createScaledBitmap(DEFAULT_CONTACT, getWidth(), getHeight(), false);
						
			if(mBitmap != null)
			{
				// The photo is made 4 dp smaller than the view in each dimension.
				mBitmap = Bitmap.createScaledBitmap(mBitmap, getWidth() - size4, getHeight() - size4, false);
			}
		}
		
		if(mShowPhoto)
		{
			Bitmap bitmapToDraw = DEFAULT_CONTACT;
	        if(mBitmap != null)
			{
	        	bitmapToDraw = mBitmap;
			}
	        
	        // The shader is built on the first draw after a photo is set, and reused until the
	        // photo changes.
	        if(mContactPaint == null)
	        {
	        	BitmapShader shader = new BitmapShader(bitmapToDraw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		        mContactPaint = new Paint();
		        mContactPaint.setShader(shader);
	        }
	        
	        int size2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
	        // Radius is half the width less 2 dp; the shader draws the bitmap from its top-left
	        // corner and clamps edge pixels beyond it.
	        canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) - size2, mContactPaint);
		}
    }
	
	/**
	 * Decides only whether the photo circle is drawn over the colour rings; the rings draw either
	 * way.
	 */
	public void setShowPhoto(boolean showPhoto)
	{
		this.mShowPhoto = showPhoto;
	}
}
