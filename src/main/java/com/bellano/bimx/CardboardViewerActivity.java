/*
 * Three volatile flags connect the UI thread and the GL thread. startLoadModel raises
 * mLoadRequested, the next onDrawFrame consumes it and calls loadModel, and loadModel raises
 * mEngineStarted and then mLoaded. Frames, taps and teardown each check these flags before they
 * touch the engine. Every engine call runs on the GL thread, either inside the renderer or through
 * queueEvent. Static fields hold the live instance and the last camera position and yaw, so these
 * outlive the activity.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.engine.VREyeType;
import com.bellano.bimx.engine.VRHUD;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;
import com.bellano.bimx.utils.AssetCache;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * VR view of the current 3D model: the engine draws it side by side, once per eye, for a headset
 * holding the phone. ViewerActivity starts it with the model's camera and shuts its own engine
 * down; the model is loaded here once the viewer has stopped (startLoadModel). Leaving shuts this
 * engine down and keeps the camera where it was, for the viewer to go on from there. The
 * headset's head tracking is a device of its own: each eye looks straight ahead from the home
 * view, and a tap on the screen is the headset's trigger.
 */
public class CardboardViewerActivity extends Activity
{
	/**
	 * Set in onCreate and read from outside through the class; onDestroy clears it only while it
	 * still points at this instance.
	 */
	public static CardboardViewerActivity mCardboardViewerActivity;

	/**
	 * Static so the values are still there after this activity has finished; set from the intent
	 * in onCreate and replaced from the engine on finish, but only when a model had loaded.
	 */
	private static float[] mLastCameraPosition;
	private static float mLastCameraYaw;

	// distance between the eyes, in model units (metres)
	private static final float EYE_DISTANCE = 0.064f;
	/**
	 * Vertical field of view in degrees for each eye, as Matrix.perspectiveM expects it.
	 */
	private static final float EYE_FIELD_OF_VIEW = 90.0f;

	private GLSurfaceView mSurface;
	private ProgressBar mProgressBar;

	private String mHomeAddressGuid;
	private float[] mCameraViewMatrix;
	private int mShadingMode;
	private boolean mIsOrthoMode;

	/**
	 * Volatile so that a write on one thread is seen on the other: mLoadRequested is written on
	 * the UI thread and read on the GL thread, and the other two are read by runnables queued on
	 * the GL thread.
	 */
	private volatile boolean mLoadRequested = false;
	private volatile boolean mEngineStarted = false;
	private volatile boolean mLoaded = false;

	public static float[] getLastCameraPosition()
	{
		return mLastCameraPosition;
	}

	public static float getLastCameraYaw()
	{
		return mLastCameraYaw;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mCardboardViewerActivity = this;

		Bundle extras = getIntent().getExtras();
		mHomeAddressGuid = extras.getString("homeAddressGuid");
		mCameraViewMatrix = extras.getFloatArray("cameraViewMatrix");
		mShadingMode = extras.getInt("shadingMode");
		mIsOrthoMode = extras.getBoolean("isOrthoMode");
		// until the VR camera moves, the viewer's camera is the last one
		mLastCameraPosition = extras.getFloatArray("cameraPosition");
		// The yaw restarts at 0 for every session; only a finished session with a loaded model
		// replaces it.
		mLastCameraYaw = 0;

		setContentView(R.layout.cardboard_viewer);
		mProgressBar = (ProgressBar) findViewById(R.id.cardboard_progress);

		mSurface = (GLSurfaceView) findViewById(R.id.cardboard_surface);
		mSurface.setEGLContextClientVersion(2);
		// false asks for no multisampling, so the chooser returns the plain RGB 5/6/5 config with
		// a 16-bit depth buffer.
		mSurface.setEGLConfigChooser(new MultisampleConfigChooser(false));
		mSurface.setRenderer(new Renderer());
		mSurface.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tap is handed to the GL thread, where the engine lives; before the model has
				// loaded it is dropped.
				mSurface.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						if (mLoaded)
							VRHUD.onVRTriggerClicked();
					}
				});
			}
		});
	}

	/**
	 * Called by ViewerActivity once it has stopped and its engine is shut down; the model is
	 * loaded on the next frame.
	 */
	public void startLoadModel()
	{
		// Only raises the flag; the engine starts in onDrawFrame on the GL thread, and
		// requestRender makes sure a frame comes to pick it up.
		mLoadRequested = true;
		mSurface.requestRender();
	}

	public void onLoadProgressUpdated(int progress)
	{
		mProgressBar.setProgress(progress);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The GLSurfaceView has to follow the activity's resume and pause, so that it restarts and
		// stops its GL thread.
		mSurface.onResume();
	}

	@Override
	protected void onPause()
	{
		if (isFinishing()) {
			// Runs on the GL thread before the surface pauses, so the engine is down before the
			// viewer starts its own again.
			mSurface.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					if (mLoaded) {
						mLastCameraPosition = Camera.getCameraPosition();
						mLastCameraYaw = VRHUD.getCameraYaw();
					}
					// Cleared before destroy, so that no later frame or tap reaches the engine
					// after it is gone.
					mLoaded = false;
					if (mEngineStarted) {
						mEngineStarted = false;
						BIMxEngine.destroy();
					}
				}
			});
		}
		// When the activity is only pausing and not finishing, the engine stays up and only
		// rendering stops.
		mSurface.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// An instance that has already been replaced must not clear the newer one's entry.
		if (mCardboardViewerActivity == this)
			mCardboardViewerActivity = null;
	}

	/**
	 * The engine's language, named as in the engine's resources (e.g. "de", "zh-rTW"); English is
	 * the empty name.
	 */
	private static String engineLocale()
	{
		// Examples: zh_TW gives "zh-rTW", pt_BR gives "pt-rBR", en_US and en_GB give "", fr_FR
		// gives "fr", and English of another country such as en_AU gives "en".
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.TRADITIONAL_CHINESE))
			return "zh-rTW";
		if (locale.equals(new Locale("pt", "BR")))
			return "pt-rBR";
		if (locale.equals(Locale.UK) || locale.equals(Locale.US))
			return "";
		return locale.getLanguage();
	}

	/**
	 * Starts the engine and loads the model the viewer showed, with the viewer's camera, shading
	 * and projection; runs on the GL thread.
	 */
	private void loadModel(int width, int height)
	{
		// The engine starts before the model path is checked, so mEngineStarted is true even when
		// nothing gets loaded, and the teardown in onPause still destroys it.
		BIMxEngine.init(new AssetCache(this).getCacheDirectory().toString(), engineLocale());
		mEngineStarted = true;

		String modelPath = BaseApplication.getInstance().getDocumentNavigation().getSelectedModelPath();
		// With no selected model, mLoaded stays false, so every frame keeps clearing to black and
		// the progress bar stays visible.
		if (modelPath == null)
			return;
		new TransitionCommon().load(modelPath, 0, 2, 2);
		// This is the full surface size recorded by onSurfaceChanged; onDrawFrame later splits it
		// between the eyes.
		BIMxEngine.setScreenSize(width, height);

		// Settings, camera position and home view are all applied before VRHUD.init and before
		// mLoaded is raised, so the first drawn frame already uses them.
		Settings.setShadingMode(mShadingMode);
		Settings.setOrthoMode(mIsOrthoMode);
		if (mLastCameraPosition != null)
			Camera.setCameraPosition(mLastCameraPosition);
		if (mCameraViewMatrix != null)
			VRHUD.setHomeViewMatrix(mCameraViewMatrix);
		VRHUD.init(mHomeAddressGuid);
		mLoaded = true;

		// The progress bar is a view, so hiding it has to go through the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Runs on the GL thread; the two matrix arrays are allocated once and refilled for each eye of
	 * every frame.
	 */
	private class Renderer implements GLSurfaceView.Renderer
	{
		private final float[] mEyeView = new float[16];
		private final float[] mEyeProjection = new float[16];
		private int mWidth;
		private int mHeight;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// The size is kept even before loading because loadModel needs it; the engine is told
			// of a change only once it is loaded.
			mWidth = width;
			mHeight = height;
			if (mLoaded)
				BIMxEngine.setScreenSize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// The flag is cleared before loading, so one request starts exactly one load.
			if (mLoadRequested) {
				mLoadRequested = false;
				loadModel(mWidth, mHeight);
			}

			if (!mLoaded) {
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				return;
			}

			VRHUD.onNewFrame();

			// left half for the left eye, right half for the right one
			int eyeWidth = mWidth / 2;
			for (VREyeType eye : VREyeType.values()) {
				int x = (eye == VREyeType.Left) ? 0 : eyeWidth;
				GLES20.glViewport(x, 0, eyeWidth, mHeight);
				VRHUD.setViewportSize(x, 0, eyeWidth, mHeight);

				Matrix.setIdentityM(mEyeView, 0);
				// Each eye is shifted by half the eye distance: +0.032 for the left eye and -0.032
				// for the right eye.
				Matrix.translateM(mEyeView, 0, (eye == VREyeType.Left) ? EYE_DISTANCE / 2 : -EYE_DISTANCE / 2, 0, 0);
				// The aspect ratio is that of one eye, for example 960 / 1080 ≈ 0.889; the near
				// and far planes come from the engine's camera.
				Matrix.perspectiveM(mEyeProjection, 0, EYE_FIELD_OF_VIEW, (float) eyeWidth / mHeight, Camera.getZNear(), Camera.getZFar());
				// The HUD receives the eye as its ordinal, together with both matrices, before
				// that eye is drawn.
				VRHUD.updateVRMatrices(eye.ordinal(), mEyeView, mEyeProjection);

				BIMxEngine.drawFrame(true);
			}
		}
	}
}
