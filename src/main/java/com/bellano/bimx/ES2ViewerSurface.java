/*
 * A GLSurfaceView that draws the BIMx 3D model through an OpenGL ES 2 context. It sends all
 * GL-thread work through the process-wide GLEventQueue singleton instead of the view's own queue.
 * Each onDrawFrame first drains that queue. It then either clears the screen, when the model is
 * destroyed or not yet loaded, or pings the 3D markers and asks BIMxEngine to draw. onDestroy does
 * not tear anything down directly; it installs a destroy request that the next frame runs on the
 * GL thread, which shuts down the engine and notifies the ViewerActivity given to
 * setViewerActivity.
 */
package com.bellano.bimx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.VRHUD;
import com.bellano.bimx.hm.modelviewer.Marker3DManager;
import com.bellano.bimx.measure.MeasureEdgesBitmapProvider;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ES2ViewerSurface extends GLSurfaceView
{
	private static final String LOG_TAG = "ES2ViewerSurface";

	private Marker3DManager mMarkerManager;
	private boolean mDisplayMarkers = false;
	private Renderer        mRenderer;
	/**
	 * Frame count, incremented once at the end of every onDrawFrame whichever branch the frame
	 * took.
	 */
	private int             mRenderCounter = 0;
	
	public ES2ViewerSurface (Context context)
	{
		super (context);
		init ();
	}

	public ES2ViewerSurface (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init ();
	}
	
	/**
	 * Passing null destructs the native side of the current manager before dropping it; passing a
	 * non-null manager replaces the old one without destructing it.
	 */
	public void setMarkerManager (Marker3DManager markerManager)
	{
		if (markerManager == null) {
			if (mMarkerManager != null) {
				mMarkerManager.destructNativeObject ();
			}
		}
		mMarkerManager = markerManager;
	}
	
	public Marker3DManager getMarkerManager ()
	{
		return mMarkerManager;
	}
	
	/**
	 * Turning markers off disables the manager at once; turning them on only sets the flag, and
	 * pinging starts on the next frame drawn while the 3D view is visible.
	 */
	public void setDisplayMarkers (boolean displayMarkers)
	{
		mDisplayMarkers = displayMarkers;
		if (!mDisplayMarkers && mMarkerManager != null) {
			mMarkerManager.disable ();
		}
	}
	
	public int getRenderCounter ()
	{
		synchronized (this) {
			return mRenderCounter;
		}
	}

	private void init ()
	{
		// On SDK 8 both checks pass, so the later RGB_565 call wins; SDK 7 and older keep the
		// translucent format.
		if (Build.VERSION.SDK_INT <= 8) // Android 2.2 and older
		{
			getHolder ().setFormat (PixelFormat.TRANSLUCENT);
		}
		if (Build.VERSION.SDK_INT == 8) // Android 2.2.x
		{
			getHolder ().setFormat (PixelFormat.RGB_565);
		}

		setEGLContextClientVersion (2);
		SharedPreferences prefs = getContext ().getSharedPreferences ("bimx_preferences", Context.MODE_PRIVATE);
		boolean smooth = prefs.getBoolean ("settings_smooth_contours", false);
		// The chooser receives the negation of the smooth-contours preference, which defaults to
		// false and so passes true.
		setEGLConfigChooser (new MultisampleConfigChooser (!smooth));

		// The queue is a singleton that outlives earlier surfaces, so its flags and pending events
		// are reset before this surface's renderer starts.
		GLEventQueue q = GLEventQueue.Get ();
		q.setRenderEnabled (true);
		q.setDestroyed (false);
		q.setLoaded (false);

		// Make sure event queue free
		q.clear ();

		mRenderer = new Renderer ();
		setRenderer (mRenderer);
	}

	private class Renderer implements GLSurfaceView.Renderer
	{
		@Override 
		public void onSurfaceCreated (GL10 gl, EGLConfig config)
		{
		}

		@Override 
		public void onDrawFrame (GL10 gl)
		{
			GLEventQueue q = GLEventQueue.Get ();

			// Queued events and any destroy request run here, on the GL thread, before the frame
			// decides what to draw.
			q.run ();

			if (q.isDestroyed ()) {
				gl.glClear (GL10.GL_COLOR_BUFFER_BIT);
			}
			else if (q.isLoaded ()) {
				// Drops the loaded state if the engine has stopped, so this frame draws nothing
				// and later frames fall back to the grey clear.
				q.setLoaded (BIMxEngine.isRunning ());
				if (q.isLoaded()) {
					if (mMarkerManager != null && mDisplayMarkers && mViewerActivity.getViewer3D ().getVisibility () == View.VISIBLE) {
						mMarkerManager.ping ();
					}
					
					if (VRHUD.SHOW_VRHUD_IN_NORMAL_3D) {
						VRHUD.onNewFrame();
					}
					
					// A true result means the view changed, so the cached measure edges bitmap is
					// invalidated and measure navigation is re-run on the UI thread.
					final boolean drawed = BIMxEngine.drawFrame (false);
					if (drawed) {
						MeasureEdgesBitmapProvider.invalidateEdgesBitmap ();
						if (mViewerActivity != null) {
							mViewerActivity.runOnUiThread (new Runnable() {
								
								@Override
								public void run ()
								{
									if (mViewerActivity != null) {
										Viewer3D viewer3D = mViewerActivity.getViewer3D ();
										if (viewer3D.isInMeasureMode ()) {
											viewer3D.getMeasureController ().handleNavigation (1.0f);
										}
									}
								}
							});
						}
					}
				}
			}
			else {
				// Light grey background shown until a model is loaded.
				gl.glClearColor (0.95f, 0.95f, 0.95f, 1.0f);
				gl.glClear (GL10.GL_COLOR_BUFFER_BIT);
			}

			synchronized (this) {
				mRenderCounter++;
			}
		}

		@Override 
		public void onSurfaceChanged (GL10 gl, int width, int height)
		{
			// The screen size is forwarded to the engine and marker manager only once a model is
			// loaded.
			if (GLEventQueue.Get ().isLoaded ()) {
				BIMxEngine.setScreenSize (width, height);
				if (mMarkerManager != null) {
					mMarkerManager.setSurfaceSize (width, height);
					if (mDisplayMarkers) {
						mMarkerManager.refresh ();
					}
				}
			}
		}
	}

	public void onDestroy ()
	{
		GLEventQueue q = GLEventQueue.Get ();
		final Marker3DManager markerManager = mMarkerManager;
		
		// GLEventQueue.run picks this request up on the next frame and runs it instead of any
		// queued events.
		q.setDestroyRequest (new Runnable() {

			@Override 
			public void run ()
			{
				// First request destroys the engine, later ones only reset the loaded state
				if (!GLEventQueue.Get ().isDestroyed ()) {
					GLEventQueue.Get ().setDestroyed (true);
					GLEventQueue.Get ().setLoaded (false);
					if (markerManager != null) {
						markerManager.destructNativeObject ();
					}
					
					// Shutdown library and signal shutdown completed
					BIMxEngine.destroy ();
					ViewerActivity.mForceShutdownFinished = true;

					// Stops continuous redraws once the engine is gone.
					ES2ViewerSurface.this.setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);

					// Send callback to rid ourselves of saved resources from
					// activity
					mViewerActivity.onShutdownFinished ();
					mViewerActivity = null;
				}
				else {
					GLEventQueue.Get ().setLoaded (false);
					ViewerActivity.mForceShutdownFinished = true;
				}
			}
		});
		
		// Cleared on the calling thread right away; the deferred runnable uses the manager captured
		// before the request was set.
		mMarkerManager = null;
	}

	public boolean isModelLoaded ()
	{
		return GLEventQueue.Get ().isLoaded ();
	}

	public void setLoaded (boolean val)
	{
		GLEventQueue.Get ().setLoaded (val);
	}

	public void setRenderEnabled (boolean val)
	{
		GLEventQueue.Get ().setRenderEnabled (val);
	}

	@Override
	public void queueEvent (Runnable r)
	{
		// Events go into the shared GLEventQueue, so they run at the start of a later onDrawFrame,
		// and not while rendering is disabled.
		GLEventQueue.Get ().addEvent (r);
	}

	public void setViewerActivity (ViewerActivity activity)
	{
		mViewerActivity = activity;
	}

	/**
	 * Volatile because it is read and nulled on the GL thread and set from whichever thread calls
	 * setViewerActivity.
	 */
	private volatile ViewerActivity mViewerActivity;
}
