/*
 * Lists the four modes a progress bar can be shown in.
 */
package com.bellano.bimx.hm.modelviewer;

/**
 * Progress bar mode.
 */
public enum ProgressBarMode {
    kProgressbarModeDefault,
    kProgressbarModeHyperModel,
    kProgressbarMode3DModel,
    kProgressbarModeTransition
}
