/*
 * GLSurfaceView calls chooseConfig while it sets up its EGL context; each attempt asks EGL for a
 * single config matching an attribute list that ends in EGL_NONE. The multisample list differs
 * from the plain list only in sample buffers and samples, so a device without 4x multisampling
 * falls back to the same colour and depth. If even the plain list matches nothing, chooseConfig
 * throws instead of returning null.
 */
package com.bellano.bimx;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the EGL config of a GL ES 2 surface: RGB with a 16 bit depth buffer, multisampled
 * (4 samples) when asked and the display offers it, otherwise the plain config.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	/**
	 * The EGL_RENDERABLE_TYPE bit for OpenGL ES 2, which EGL10 does not define.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final boolean mMultisample;

	public MultisampleConfigChooser (boolean multisample)
	{
		mMultisample = multisample;
	}

	@Override
	public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display)
	{
		EGLConfig config = null;
		if (mMultisample) {
			config = chooseFirst (egl, display, new int[] {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SAMPLE_BUFFERS, 1,
					EGL10.EGL_SAMPLES, 4,
					EGL10.EGL_NONE });
		}
		// no multisampling asked or none offered
		if (config == null) {
			config = chooseFirst (egl, display, new int[] {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE });
		}
		if (config == null) {
			throw new IllegalArgumentException ("No EGL config chosen");
		}
		return config;
	}

	/**
	 * The first config matching the attributes (EGL sorts the best first), or null.
	 */
	private EGLConfig chooseFirst (EGL10 egl, EGLDisplay display, int[] attributes)
	{
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asking for one config is enough because only the first is used; a false return and zero
		// matches both mean none was found.
		if (!egl.eglChooseConfig (display, attributes, configs, 1, numConfigs) || numConfigs[0] < 1) {
			return null;
		}
		return configs[0];
	}
}
