/*
 * Stand-in for the GPU (a device, not rebuilt): under Robolectric a GLSurfaceView gets no GL thread.
 * This shadow keeps the renderer given to setRenderer and calls onSurfaceCreated / onSurfaceChanged /
 * onDrawFrame on the main looper: once the view is attached and sized, after queueEvent and requestRender,
 * and on each frame (every 16 ms of looper time) while the render mode is continuous.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {

	/**
	 * Every GL10 call does nothing and gives null, unlike the live GL context that a real
	 * GLSurfaceView hands its renderer.
	 */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	@RealObject
	private GLSurfaceView realView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int width, height;
	private boolean attached, paused, frameScheduled;

	/**
	 * A second call replaces the renderer here, while GLSurfaceView throws IllegalStateException.
	 */
	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		scheduleFrame(0);
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		scheduleFrame(0);
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		handler.post(r);
		scheduleFrame(0);
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
		scheduleFrame(0);
	}

	@Implementation
	protected void onAttachedToWindow() {
		attached = true;
		scheduleFrame(0);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
	}

	/**
	 * Empty in this stub, while GLSurfaceView passes these surface events on to its GL thread.
	 */
	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Implementation
	protected void surfaceRedrawNeeded(SurfaceHolder holder) {
	}

	private void scheduleFrame(long delay) {
		if (frameScheduled || renderer == null) {
			return;
		}
		frameScheduled = true;
		handler.postDelayed(this::frame, delay);
	}

	private void frame() {
		frameScheduled = false;
		if (!attached || paused) {
			return;
		}
		drawFrame();
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
			scheduleFrame(16);
		}
	}

	/** One frame now, as the GL thread would draw it meanwhile (the UI thread may be waiting for it). */
	protected void drawFrame() {
		if (renderer == null) {
			return;
		}
		int w = realView.getWidth(), h = realView.getHeight();
		if (w <= 0 || h <= 0) {
			scheduleFrame(16);
			return;
		}
		if (width == 0) {
			// Gets a null config, while GLSurfaceView passes the EGLConfig it chose.
			renderer.onSurfaceCreated(GL, null);
		}
		if (w != width || h != height) {
			width = w;
			height = h;
			renderer.onSurfaceChanged(GL, w, h);
		}
		renderer.onDrawFrame(GL);
	}
}
