/*
 * Replaces the whole preference row with a bare seek bar, with no title or summary. The bar starts
 * at the persisted int, or 0 if none is stored. The preference is its own change listener and
 * writes each user-made change at once.
 */
package com.bellano.bimx.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Preference whose row is a seek bar; the progress is stored as an int under the preference's key.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Read only when the view is created, so setMax must be called before the row is first shown.
	 */
	private int mMax = 100;

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context) {
		super(context);
	}

	/**
	 * The seek bar's upper limit; progress runs from 0 to max.
	 */
	public void setMax(int max) {
		mMax = max;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		SeekBar sb = new SeekBar(getContext());
		sb.setMax(mMax);
		sb.setProgress(getPersistedInt(0));
		sb.setOnSeekBarChangeListener(this);
		return sb;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A setProgress from code, such as the initial one in onCreateView, is not written back.
		if (fromUser) {
			persistInt(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
