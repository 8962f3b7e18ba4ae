/*
 * Stand-in for the native side of engine/Resources in nativebimx (the product's engine, not
 * rebuilt): reads a named entry (e.g. Metadata.xml) of a BIMx file, which is a zip archive.
 * State kept: none.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(className = "com.bellano.bimx.engine.Resources", isInAndroidSdk = false)
public class ShadowResources {

	@Implementation
	protected static byte[] getResourceExtU(String path, String fileName, boolean bUseJar) {
		return ModelStore.readEntry(new File(path), fileName);
	}
}
