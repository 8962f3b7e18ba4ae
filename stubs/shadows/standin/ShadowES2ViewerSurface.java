/*
 * Stand-in for the GPU's own thread (a device, not rebuilt), beside ShadowGLSurfaceView: on a device the renderer
 * runs on a GL thread while the UI thread waits for it in Viewer3D.startCrossfadeAnimation, polling
 * getRenderCounter. Here the renderer runs on the main looper, so a poll from the main thread draws the frame that
 * the GL thread would have drawn meanwhile, then reads the counter. Keeps no state of its own.
 */
package standin;

import android.os.Looper;

import com.bellano.bimx.ES2ViewerSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.ES2ViewerSurface", isInAndroidSdk = false)
public class ShadowES2ViewerSurface extends ShadowGLSurfaceView {

	@RealObject
	private ES2ViewerSurface surface;

	@Implementation
	protected int getRenderCounter() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			drawFrame();
		}
		return Reflect.getInt(ES2ViewerSurface.class, surface, "mRenderCounter");
	}
}
