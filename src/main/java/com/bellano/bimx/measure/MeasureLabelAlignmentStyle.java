package com.bellano.bimx.measure;

/**
 * Defines the label orientation alignment mode.
 */
public enum MeasureLabelAlignmentStyle {
    /**
     * Listed in the order the native code may map by ordinal; reordering changes the mapped style.
     */
    Rotating,
    Horizontal
}
