/*
 * Holds one bitmap, capped at 800 pixels on its longer side when it is set, and draws it
 * aspect-fitted and centred inside the padding. The view also moves itself between two states
 * using translation and scale. PLACEHOLDER shrinks the view and moves it onto the centre of a
 * separate placeholder view. DOG returns it to identity. animateToState and moveToState both take
 * their numbers from calcCreditTranslationByState, so setPlaceholderView must be called before
 * PLACEHOLDER is requested.
 */
package com.bellano.bimx.hm.modelviewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellano.bimx.R;

import java.io.File;

public class CreditImageView extends View{
    public static final String TAG = "CreditImageView";

    public enum State {
        PLACEHOLDER,
        DOG
    }

    private static final int MAX_BITMAP_DIMENSION = 800;

    private Bitmap mBitmap;
    private View mPlaceholderView;
    /**
     * These limits are only used by calcViewRectForDOGState. The first caps the width of portrait
     * images and the second caps the height of landscape images. A value of 0 means the container
     * size is the only limit.
     */
    private int mMaxWidthOfVertical;
    private int mMaxHeightOfHorizontal;

    public CreditImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CreditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CreditImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreditImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Reads the limits from the CreditImageView styleable by index: index 1 feeds the vertical
     * width limit and index 0 feeds the horizontal height limit, and both default to 0. The
     * finally block recycles the TypedArray even if a read throws.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CreditImageView, 0, 0);
        try {
            setMaxWidthOfVertical(typedArray.getDimensionPixelOffset(1, 0));
            setMaxHeightOfHorizontal(typedArray.getDimensionPixelOffset(0, 0));
        } finally {
            typedArray.recycle();
        }
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    /**
     * Larger bitmaps are replaced by a scaled copy whose longer side is 800 and whose other side
     * keeps the ratio. For example, 1600x1200 becomes 800x600 and 1000x2000 becomes 400x800.
     * Passing null clears the image. Nothing here triggers a redraw.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            if (bitmap.getWidth() > MAX_BITMAP_DIMENSION
                    || bitmap.getHeight() > MAX_BITMAP_DIMENSION) {
                // With false, the rect stays at the origin, so width() and height() are the target
                // size.
                Rect outRect = calcBitmapScaleIntoRect(MAX_BITMAP_DIMENSION, MAX_BITMAP_DIMENSION, false);
                mBitmap = Bitmap.createScaledBitmap(mBitmap, outRect.width(), outRect.height(), false);
            }
        }
    }

    /**
     * Decodes the file twice: once for its bounds only, then for the pixels. The inSampleSize is a
     * power of two, doubled until the halved longer side is at most 800. A 3000-pixel side gives 2
     * and then 4, which yields 750. If decoding fails, decodeFile returns null and the stored
     * bitmap becomes null.
     */
    public void setImageBitmap(String filePath) {
        // Load down sampled image from provided filePath
        File sourceFile = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
        int maxDim = Math.max(options.outWidth, options.outHeight);

        options.inSampleSize = 1;
        while (maxDim > MAX_BITMAP_DIMENSION) {
            options.inSampleSize *= 2;
            maxDim /= 2;
        }
        options.inJustDecodeBounds = false;
        mBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
    }

    public View getPlaceholderView() {
        return mPlaceholderView;
    }

    public void setPlaceholderView(View placeholderView) {
        mPlaceholderView = placeholderView;
    }

    public int getMaxWidthOfVertical() {
        return mMaxWidthOfVertical;
    }

    public void setMaxWidthOfVertical(int maxWidthOfVertical) {
        mMaxWidthOfVertical = maxWidthOfVertical;
    }

    public int getMaxHeightOfHorizontal() {
        return mMaxHeightOfHorizontal;
    }

    public void setMaxHeightOfHorizontal(int maxHeightOfHorizontal) {
        mMaxHeightOfHorizontal = maxHeightOfHorizontal;
    }

    /**
     * Animates to the state's target over 1000 ms. The end action is attached only on API 16 and
     * above. It is also never run when no target can be computed.
     */
    public void animateToState(State state, Runnable endAction) {
        float[] translation = calcCreditTranslationByState(state);
        if (translation != null) {
            ViewPropertyAnimator animator = animate();
            animator.translationX(translation[0])
                    .translationY(translation[1])
                    .scaleX(translation[2])
                    .scaleY(translation[2])
                    .setDuration(1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                animator.withEndAction(endAction);
            }
        }
    }

    public void moveToState(State state) {
        float[] translation = calcCreditTranslationByState(state);
        if (translation != null) {
            setTranslationX(translation[0]);
            setTranslationY(translation[1]);
            setScaleX(translation[2]);
            setScaleY(translation[2]);
        }
    }

    /**
     * Returns the rect in the parent's coordinates that this view should take in the DOG state, or
     * null when there is no bitmap. The image size comes from fitting the bitmap into params.width
     * and params.height, minus padding, under the two styled limits.
     */
    public Rect calcViewRectForDOGState(int parentLeft, int parentTop, int parentRight, int parentBottom) {
        if (mBitmap == null)
            return null;

        ViewGroup.LayoutParams params = getLayoutParams();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // -1 sets every gravity bit, so without gravity info the view is placed left/top
        int gravity = -1, marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
        // Only LinearLayout and FrameLayout params supply gravity. RelativeLayout params supply
        // margins only and keep gravity at -1. Any other params type also keeps all margins at 0.
        if (params instanceof LinearLayout.LayoutParams) {
            gravity = ((LinearLayout.LayoutParams) params).gravity;
            marginLeft = ((LinearLayout.LayoutParams) params).leftMargin;
            marginTop = ((LinearLayout.LayoutParams) params).topMargin;
            marginRight = ((LinearLayout.LayoutParams) params).rightMargin;
            marginBottom = ((LinearLayout.LayoutParams) params).bottomMargin;
        } else if (params instanceof RelativeLayout.LayoutParams) {
            marginLeft = ((RelativeLayout.LayoutParams) params).leftMargin;
            marginTop = ((RelativeLayout.LayoutParams) params).topMargin;
            marginRight = ((RelativeLayout.LayoutParams) params).rightMargin;
            marginBottom = ((RelativeLayout.LayoutParams) params).bottomMargin;
        } else if (params instanceof FrameLayout.LayoutParams) {
            gravity = ((FrameLayout.LayoutParams) params).gravity;
            marginLeft = ((FrameLayout.LayoutParams) params).leftMargin;
            marginTop = ((FrameLayout.LayoutParams) params).topMargin;
            marginRight = ((FrameLayout.LayoutParams) params).rightMargin;
            marginBottom = ((FrameLayout.LayoutParams) params).bottomMargin;
        }

        Rect outRect = calcBitmapScaleIntoRect(params.width - getPaddingLeft() - getPaddingRight(), params.height - getPaddingTop() - getPaddingBottom(), mMaxWidthOfVertical, mMaxHeightOfHorizontal);
        int width = outRect.width();
        int height = outRect.height();

        int left, right;
        // LEFT (3) and RIGHT (5) are tested as full masks, so CENTER_HORIZONTAL (1) fails both
        // tests and is centred. In the centred branch, the rect starts at paddingLeft plus half
        // the free space and spans only the image width. For example, parent 0..1000, width 600
        // and paddingLeft 10 give left 210 and right 810.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            left = parentLeft + marginLeft;
            right = left + paddingLeft + width + paddingRight;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            right = parentRight - marginRight;
            left = right - paddingRight - width - paddingLeft;
        } else {
            left = paddingLeft + (parentRight - parentLeft - width)/2;
            right = left + width;
        }

        int top, bottom;
        // The vertical case uses the same scheme: TOP and BOTTOM are tested as full masks, so
        // CENTER_VERTICAL falls through to centring.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            top = parentTop + marginTop;
            bottom = top + paddingTop + height + paddingBottom;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            bottom = parentBottom - marginBottom;
            top = bottom - paddingBottom - height - paddingTop;
        } else {
            top = paddingTop + (parentBottom - parentTop - height)/2;
            bottom = top + height;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Returns {translationX, translationY, scale}. DOG gives identity. A null state, or a
     * PLACEHOLDER target that cannot be resolved, gives null.
     */
    private float[] calcCreditTranslationByState(State state) {
        if (state == State.PLACEHOLDER) {
            ViewParent parent = getParent();
            if (!(parent instanceof ViewGroup)) {
                return null;
            }
            ViewGroup parentLL = (ViewGroup)parent;
            ViewGroup placeholderParent = null;
            // Keeps the last ViewGroup found while walking up, which is the placeholder's topmost
            // ancestor. Both rects are converted through that common root, so this view's parent
            // must be a descendant of it.
            ViewParent placeholderGrandParent = mPlaceholderView.getParent();
            while (placeholderGrandParent != null) {
                if (placeholderGrandParent instanceof ViewGroup) {
                    placeholderParent = ((ViewGroup)placeholderGrandParent);
                }
                placeholderGrandParent = placeholderGrandParent.getParent();
            }
            if (null == placeholderParent) {
                return null;
            }

            Rect placeholderRectInPlaceholderSpace = new Rect();
            mPlaceholderView.getDrawingRect(placeholderRectInPlaceholderSpace);
            placeholderParent.offsetDescendantRectToMyCoords(mPlaceholderView, placeholderRectInPlaceholderSpace);
            placeholderParent.offsetRectIntoDescendantCoords(parentLL, placeholderRectInPlaceholderSpace);

            Rect selfRectInSelfSpace = new Rect();
            getDrawingRect(selfRectInSelfSpace);
            parentLL.offsetDescendantRectToMyCoords(this, selfRectInSelfSpace);
            // Do not care about marginTop
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                // Moves the self rect vertically so that its top equals topMargin and its height
                // is unchanged. deltaY is measured from that position rather than from the current
                // laid-out top.
                int diff = ((ViewGroup.MarginLayoutParams)params).topMargin - selfRectInSelfSpace.top;
                selfRectInSelfSpace.top += diff;
                selfRectInSelfSpace.bottom += diff;
            }

            // Centre-to-centre offsets, with the smaller axis ratio used so the view fits inside
            // the placeholder. For example, a 200x100 placeholder centred at (500,300) and a
            // 400x400 self rect centred at (200,220) give 300, 80 and min(0.5, 0.25) = 0.25.
            float deltaX = placeholderRectInPlaceholderSpace.centerX() - selfRectInSelfSpace.centerX();
            float deltaY = placeholderRectInPlaceholderSpace.centerY() - selfRectInSelfSpace.centerY();
            float scaleX = (float)placeholderRectInPlaceholderSpace.width()/(float)selfRectInSelfSpace.width();
            float scaleY = (float)placeholderRectInPlaceholderSpace.height()/(float)selfRectInSelfSpace.height();
            float scale = Math.min(scaleX, scaleY);
            return new float[] { deltaX, deltaY, scale };
        } else if (state == State.DOG) {
            return new float[] { 0, 0, 1 };
        }
        return null;
    }

    /**
     * A limit of 0, or one larger than the container, falls back to the container size. Landscape
     * images fill the width unless their height would pass maxHeight, in which case they are sized
     * to maxHeight; portrait images do the same with height and maxWidth. For example, 1600x900 in
     * 1000x1000 with maxHeight 400 gives a height of 562, which is over the limit, so the result
     * is 711x400.
     */
    private Rect calcBitmapScaleIntoRect(int containerWidth, int containerHeight, int maxWidth, int maxHeight) {
        int imageWidth = mBitmap.getWidth();
        int imageHeight = mBitmap.getHeight();
        if (maxWidth == 0 || maxWidth > containerWidth) {
            maxWidth = containerWidth;
        }
        if (maxHeight == 0 || maxHeight > containerHeight) {
            maxHeight = containerHeight;
        }
        if (imageWidth >= imageHeight) {
            int scaledHeight = containerWidth*imageHeight/imageWidth;
            if (scaledHeight <= maxHeight) {
                return new Rect(0, 0, containerWidth, scaledHeight);
            } else {
                int scaledWidth = imageWidth*maxHeight/imageHeight;
                return new Rect(0, 0, scaledWidth, maxHeight);
            }
        } else {
            int scaledWidth = containerHeight*imageWidth/imageHeight;
            if (scaledWidth <= maxWidth) {
                return new Rect(0, 0, scaledWidth, containerHeight);
            } else {
                int scaledHeight = imageHeight*maxWidth/imageWidth;
                return new Rect(0, 0, maxWidth, scaledHeight);
            }
        }
    }

    /**
     * Fills the width for landscape or square images and the height for portrait ones. With bFitIn
     * set, the centring offset goes into left or top, while right and bottom still hold the size.
     * For example, 1600x1200 fitted into 800x800 gives (0, 100, 800, 600).
     */
    private Rect calcBitmapScaleIntoRect(int width, int height, boolean bFitIn) {
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        if (bitmapWidth >= bitmapHeight) {
            int scaledHeight = width*bitmapHeight/bitmapWidth;
            if (bFitIn) {
                return new Rect(0, (height - scaledHeight)/2, width, scaledHeight);
            } else {
                return new Rect(0, 0, width, scaledHeight);
            }
        } else {
            int scaledWidth = height*bitmapWidth/bitmapHeight;
            if (bFitIn) {
                return new Rect((width - scaledWidth)/2, 0, scaledWidth, height);
            } else {
                return new Rect(0, 0, scaledWidth, height);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            // Continuing that example with a 10-pixel padding on every side, the lines below turn
            // (0, 100, 800, 600) into (10, 110, 810, 710).
            Rect dstRect = calcBitmapScaleIntoRect(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom(),
                    true);
            // The scale helper keeps the size in right and bottom, so they become far edges here
            // before the whole rect is shifted by padding.
            dstRect.right += dstRect.left + getPaddingLeft();
            dstRect.bottom += dstRect.top + getPaddingTop();
            dstRect.left += getPaddingLeft();
            dstRect.top += getPaddingTop();

            canvas.drawBitmap(mBitmap, null, dstRect, null);
        }
    }
}
