/*
 * Exposes two static native entry points for label alignment; the work happens in the native
 * library, and this class keeps no state.
 */
package com.bellano.bimx.measure;

import java.util.ArrayList;

/**
 * Aligns a series of labels based on the measurement data.
 */
public class MeasureLabelAligner {

    /**
     * Returns nothing; the frame objects passed in expose setters for rotation and center.
     */
    public static native void AlignLengthAndAngleLabels(
            ArrayList<float[]> edgeCenters, ArrayList<Boolean> areEdgeLabelsVisible, float lengthLabelRadius,
            ArrayList<float[]> angleCenters, float angleLabelRadius,
            ArrayList<MeasureLabelFrame> edgeFrames, ArrayList<MeasureLabelFrame> angleFrames,
            MeasureLabelFrame totalLengthFrame,
            int mappedMeasureLabelAlignmentStyle);

    public static native float[] AlignAppendPlaceholder(float[] blClip, float blRot, float[] blCenter2D, float[] blFrame);
}
