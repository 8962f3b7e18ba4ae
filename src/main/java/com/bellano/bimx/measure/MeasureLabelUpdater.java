package com.bellano.bimx.measure;

public interface MeasureLabelUpdater {
    /**
     * Updates the text of every measure label.
     */
    void updateEveryLabelText();
}
