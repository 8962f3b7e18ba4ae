/*
 * Draws its image as a circle inside a solid green ring of fixed width. onDraw scales the
 * drawable's bitmap to the canvas size, sets it as a clamped shader on an anti-aliased paint,
 * paints the full circle with the border paint and then the smaller image circle over it.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A circular ImageView with a colored border.
 */
public class BorderedCircularImageView extends ImageView {
    
    private static final int BORDER_WIDTH = 8;
    private static final int SHADOW_SIZE = 8;
    
    private BitmapShader mShader;
    private Paint mPaint;
    private Paint mPaintBorder;
    
    public BorderedCircularImageView(Context context) {
        super(context);
        init();
    }

    public BorderedCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderedCircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        
        mPaintBorder = new Paint();
        mPaintBorder.setColor(Color.GREEN);
        mPaintBorder.setAntiAlias(true);        
        // Software layer type is set with the border paint applied to the layer.
        setLayerType(ImageView.LAYER_TYPE_SOFTWARE, mPaintBorder);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
      
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        
        // The cast requires the drawable to be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        // Radius comes from canvas width alone; a 100-pixel canvas gives a ring of radius 50 and
        // an image circle of 42, both centred at (50, 50).
        int radius = (canvas.getWidth()/2) - BORDER_WIDTH;       
        
        // Scaling to the full canvas lines bitmap pixels up with canvas coordinates, so the circle
        // shows the matching central part of the image.
        mShader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
        
        
        // draw border
        canvas.drawCircle(radius + BORDER_WIDTH, radius + BORDER_WIDTH, radius + BORDER_WIDTH, mPaintBorder);
        
        // draw bitmap
        canvas.drawCircle(radius + BORDER_WIDTH, radius + BORDER_WIDTH, radius, mPaint);
    }   
}
