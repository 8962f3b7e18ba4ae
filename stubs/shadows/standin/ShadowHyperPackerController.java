/*
 * Stand-in for the native hypermodel packer behind hm/modelbrowser/HyperPackerController in
 * nativebimx (the product's engine, not rebuilt): unpacks a BIMx package (a zip archive ending in
 * "KPXB") into a hypermodel folder named after the package (see ModelStore.unpack).
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.modelbrowser.BXHyperMerger;
import com.bellano.bimx.hm.modelbrowser.HyperPackerProgressCallBack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(className = "com.bellano.bimx.hm.modelbrowser.HyperPackerController", isInAndroidSdk = false)
public class ShadowHyperPackerController {

	@Implementation
	protected BXHyperMerger.mergeresult unpackHyperModel(String sourcePath, String targetPath,
			HyperPackerProgressCallBack progressListener, Object callbackData) {
		return ModelStore.unpack(new File(sourcePath), new File(targetPath));
	}
}
