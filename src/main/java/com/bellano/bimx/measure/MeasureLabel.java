/*
 * Holds the display state of one measurement label: its kind, text, optional index, box size,
 * screen center, rotation and visibility. The label type is fixed at construction. reset restores
 * the text, index, size and visibility defaults but leaves center and rotation as they were.
 */
package com.bellano.bimx.measure;

import android.graphics.PointF;

public class MeasureLabel {
    public enum LabelType {
        EdgeLengthLabel,
        AngleLabel,
        TotalLengthLabel,
        AreaLabel
    }

    private LabelType mLabelType;
    private String mText;
    private int mIndex;
    private float mWidth;
    private float mHeight;
    /**
     * Null until setCenter is called; the overlay skips drawing a label that has no center.
     */
    private PointF mCenter;
    private float mRotation;
    private boolean mIsVisible;

    public MeasureLabel(LabelType labelType, int index) {
        // reset runs before the index is stored, because reset sets the index to -1 and would
        // otherwise overwrite it.
        mLabelType = labelType;
        reset();
        mIndex = index;
    }

    /**
     * The index stays -1, the value reset gives it.
     */
    public MeasureLabel(LabelType labelType) {
        mLabelType = labelType;
        reset();
    }

    public void reset() {
        mText = "";
        mIndex = -1;
        mWidth = 40.0f;
        mHeight = 20.0f;
        mIsVisible = true;

    }

    public LabelType getLabelType() {
        return mLabelType;
    }

    public String getText() {
        return mText;
    }

    public void updateLabelText(String text) {
        mText = text;
    }

    public int getIndex() {
        return mIndex;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public PointF getCenter() {
        return mCenter;
    }

    public void setCenter(PointF center) {
        mCenter = center;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        this.mIsVisible = visible;
    }
}
