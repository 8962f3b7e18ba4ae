/*
 * Shows one of two switch drawables according to a checked flag, toggles the flag on click, and
 * reports every change to an optional listener. Each change swaps the drawable and rebuilds an
 * image matrix that stretches it over the padded area and shifts it left by the pixel offset
 * configured in XML for the current state.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bellano.bimx.R;

/**
 * A simple custom switch which toggles its checked state on click and shows
 * ic_material_switch_on or ic_material_switch_off accordingly.
 *
 * The image is scaled to fill the padded view area and shifted horizontally by
 * the translation configured for the current state via the XML attributes.
 */
public class ImageSwitchView extends AppCompatImageView {

    //
    // Attributes
    //
    private boolean mChecked = false;

    private int mImageOnTranslationX;
    private int mImageOffTranslationX;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    //
    // Constructors
    //
    public ImageSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public ImageSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImageSwitchView(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Attributes are read first so the first drawable already matches the XML checked state. The
     * listener is still null here, so the initial state is never reported.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        initCustomAttributes(attrs, defStyle);
        updateCheckedStateDependentVisualProperties();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked());
            }
        });
    }

    private void initCustomAttributes(AttributeSet attrs, int defStyle) {
        // Both offsets default to 0 and checked defaults to false when the attribute set is null
        // or lacks them.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageSwitchView, defStyle, 0);
        try {
            // Attribute indices: 0 = checked, 1 = off translation, 2 = on translation
            mChecked = a.getBoolean(0, false);
            mImageOffTranslationX = a.getDimensionPixelSize(1, 0);
            mImageOnTranslationX = a.getDimensionPixelSize(2, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    //
    // Laying out the image/view
    //
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Before the first layout getWidth and getHeight are 0, so the matrix built during
        // construction is rebuilt here with the real size.
        updateImageMatrix();
    }

    //
    // Updating the image/view
    //
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Redraws and notifies on every call, even when the value does not change.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        updateCheckedStateDependentVisualProperties();

        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckChanged(mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void updateCheckedStateDependentVisualProperties() {

        setImageDrawable(getResources().getDrawable(mChecked ? R.drawable.ic_material_switch_on : R.drawable.ic_material_switch_off));
        updateImageMatrix();
    }

    private void updateImageMatrix() {

        // Scale the drawable to fill the padded view area
        Drawable drawable = getDrawable();
        RectF rectS = new RectF(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // For example, a 40x20 drawable in a 100x50 view with 5px padding on each side fills
        // 90x40, scaling x by 2.25 and y by 2.
        int width = getWidth()  - (getPaddingLeft() + getPaddingRight());
        int height = getHeight() - (getPaddingTop() + getPaddingBottom());
        RectF rectV = new RectF(0.0f, 0.0f, width, height);

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRectToRect(rectS, rectV, Matrix.ScaleToFit.FILL);

        // The negation moves the image left by a positive offset. With an on-offset of 12px, the
        // checked image sits 12px left of the padded origin.
        matrix.postTranslate(-(mChecked ? mImageOnTranslationX : mImageOffTranslationX), 0);

        // MATRIX scale type is required, otherwise the ImageView ignores the matrix set below.
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    //
    // Inner classes
    //
    public interface OnCheckedChangeListener {
        void onCheckChanged(boolean isCheckedState);
    }
}
