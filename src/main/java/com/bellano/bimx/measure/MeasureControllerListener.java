/*
 * Callbacks for redrawing the measure base view and ending redraw sequences.
 */
package com.bellano.bimx.measure;

public interface MeasureControllerListener {

	public void onRedrawRequestSequenceStopped();
	
	public void redrawMeasureBaseView(boolean bRedrawAll);
	
}
