/*
 * Holds shading and unit code constants, a Runnable that copies stored preferences into the native
 * engine, a serializable list of shading modes for a model, and the static native getters and
 * setters those parts call. SettingsUpdate.run reads each value from SettingsHelper through its
 * Context and hands it to the matching native setter in a fixed order, with two settings forced
 * rather than read. ModelDependentSettings builds parallel label and value lists once, so a picker
 * can show a label and look up the mode code at the same index.
 */
package com.bellano.bimx.engine;

import android.content.Context;
import android.view.View;

import com.bellano.bimx.R;
import com.bellano.bimx.utils.SettingsHelper;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Settings {	
	
	/**
	 * Codes 0 to 5 passed to setShadingMode; though this is a non-static inner class, its
	 * compile-time constants are still reachable as Settings.ShadingMode.REALISTIC.
	 */
	public class ShadingMode {
		public final static int REALISTIC = 0;
		public final static int HIDDEN_LINE = 1;
		public final static int SIMPLE_SHADING = 2;
		public final static int METAL = 3;
		public final static int BLACK_AND_WHITE = 4;
		public final static int STORED_IN_MODEL = 5;
	}
	
	public class Units {
		public final static int METRIC = 0;
		public final static int DECIMAL_FEET = 1;
		public final static int FRACTIONAL_INCHES = 2;
	}
	
	/**
	 * Holds only a Context and reads every preference when run, so an instance created early still
	 * applies the values current when it runs.
	 */
	public static final class SettingsUpdate implements Runnable {
		private Context mContext;
		
		public SettingsUpdate(Context context) {
			mContext = context;
		}
		
		@Override
		public void run() {
			setShadingMode(SettingsHelper.getShading(mContext));
			setSmoothContours(SettingsHelper.isSmoothContoursEnabled(mContext));
			setStereo3D(SettingsHelper.isStereo3DEnabled(mContext));
			setZonesEnabled(SettingsHelper.isZoneEnabled(mContext));
			setNavigationSpeed(SettingsHelper.getNavigationSpeed(mContext));
			
			// BIM info is always switched on and the map always off here, whatever the stored
			// preferences say.
			setBimInfo(true);

			setFlyMode(SettingsHelper.isFlyModeEnabled(mContext));
			setShowMap(false);
			
            setUnitType(SettingsHelper.getInfoUnits(mContext));
            
            setCameraHeight(SettingsHelper.getCameraHeight(mContext));
            setCameraRadius(SettingsHelper.getCameraRadius(mContext));
            setCameraViewCone(SettingsHelper.getCameraViewCone(mContext));

            // projection value 1 means parallel (orthographic) projection
            setOrthoMode(SettingsHelper.getProjection(mContext) == 1);

		}
	}

	

    /**
     * Only strings and Integers are kept from the View, so serializing does not try to write the
     * View or its Context.
     */
    public static class ModelDependentSettings implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
        private final boolean mRealisticRender;
        private final boolean mStoredInModel;
        
		private List<String> mLabels = new LinkedList<String>();
		private List<Integer> mValues = new LinkedList<Integer>();
		
        /**
         * Adds the five fixed modes REALISTIC through BLACK_AND_WHITE in order, then
         * STORED_IN_MODEL only when storedInModel is true: with it the lists hold six entries and
         * index 5 maps to code 5, without it five entries where each index equals its code.
         */
        public ModelDependentSettings(View view, boolean realisticRender, boolean storedInModel) {
            mRealisticRender = realisticRender;
            mStoredInModel = storedInModel;
           
            mLabels.add(view.getResources().getString(R.string.zr_res_1036));
            mValues.add(Integer.valueOf(ShadingMode.REALISTIC));
            
            mLabels.add(view.getResources().getString(R.string.zr_res_1037));
            mValues.add(Integer.valueOf(ShadingMode.HIDDEN_LINE));
            
            mLabels.add(view.getResources().getString(R.string.zr_res_1038));
            mValues.add(Integer.valueOf(ShadingMode.SIMPLE_SHADING));
            
            mLabels.add(view.getResources().getString(R.string.zr_res_1039));
            mValues.add(Integer.valueOf(ShadingMode.METAL));
            
            mLabels.add(view.getResources().getString(R.string.zr_res_1040));
            mValues.add(Integer.valueOf(ShadingMode.BLACK_AND_WHITE));
            
        	if (mStoredInModel) {
				mLabels.add(view.getResources().getString(R.string.zr_res_1049));
				mValues.add(Integer.valueOf(ShadingMode.STORED_IN_MODEL));
        	}
        }
        
        public boolean isRealisticRender() {
            return mRealisticRender;
        }
        
        public boolean isStoredInModel() {
        	return mStoredInModel;
        }
		
		/**
		 * Both list getters return the internal lists themselves, so a caller that edits one
		 * changes this object; keep the two lists the same length or the index pairing breaks.
		 */
		public List<String> getSupportedShadingModesLabel() {
			return mLabels;
		}

		public List<Integer> getSupportedShadingModesValues() {
			return mValues;
		}
    }
    
	public static native boolean isZonesEnabled();
	public static native void setZonesEnabled(boolean allowed);
	
	public static native boolean isInClipMode();
	public static native void setClipMode(boolean set);

	public static native boolean isRealisticRender();
	public static native boolean isInBlondeMode();
	public static native int getShadingMode(boolean model);
	public static native void setShadingMode(int mode);
	public static native void setBlondeMode(boolean set);


	
	public static native void setStereo3D(boolean set);
	
	public static native boolean isInOrthoMode();
	public static native void setOrthoMode(boolean set);
	
	public static native void setSmoothContours(boolean set);
	
	public static native void setBimInfo(boolean set);
	public static native void setReverseDirection(boolean set);
	
	public static native void setFlyMode(boolean set);
	
	public static native float getMinCameraViewCone();
	public static native float getMaxCameraViewCone();	
	public static native float getDefaultCameraViewCone();
	public static native float getCameraViewCone();	
	
	public static native void setNavigationSpeed(int speed);		
	public static native void setShowMap(boolean show);
	public static native void setUnitType(int type);
	
	public static native void setCameraHeight(int height);	
	public static native void setCameraViewCone(int viewCone);	
	public static native void setCameraRadius(int radius);	
	
	
}
