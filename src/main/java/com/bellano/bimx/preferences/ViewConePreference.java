/*
 * A seek bar for the camera view cone that stores the cone minus 40, so progress 0 means a cone of
 * 40. The slider ignores touches when the projection setting is 1 and is dimmed when the
 * projection is not 0. User drags that land close to the default cone snap to it.
 */
package com.bellano.bimx.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.utils.SettingsHelper;

public class ViewConePreference extends SeekBarPreference{

	public ViewConePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Each constructor sets the same upper limit, so the full slider range matches the
        // engine's maximum cone after the offset of 40.
        setMax((int) Settings.getMaxCameraViewCone() - 40);
	}
	
	public ViewConePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setMax((int) Settings.getMaxCameraViewCone() - 40);
	}
	
	public ViewConePreference(Context context) {
		super(context);
        setMax((int) Settings.getMaxCameraViewCone() - 40);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
        SeekBar sb = (SeekBar) super.onCreateView(parent);
        // With no stored value, the slider starts at the default cone with the same offset of 40.
        sb.setProgress(getPersistedInt((int) Settings.getDefaultCameraViewCone() - 40));

        // Returning true consumes the touch, so the seek bar never sees the drag.
        sb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so the slider can't be moved while projection is 1
                return SettingsHelper.getProjection(getContext()) == 1;
            }
        });

        sb.setAlpha(SettingsHelper.getProjection(getContext()) == 0 ? 1.0f : 0.5f);

        return sb;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Only user drags are handled, so setProgress calls, including the snap below, are not
		// processed again.
		if (!fromUser)
			return;
		
		// Snap to the default view cone when close to it
		if (Math.abs(progress - (Settings.getDefaultCameraViewCone() - 40.0f)) <= 4.4f)
		{
			progress = (int) Settings.getDefaultCameraViewCone() - 40;
			seekBar.setProgress(progress);
		}
		
		// fromUser is passed as true so the superclass treats a snapped value the same way as a
		// direct drag.
		super.onProgressChanged(seekBar, progress, true);
	}

}
