/*
 * Not a stand-in for anything missing: the host's correction of androidx FileProvider, which keeps
 * the folders its paths resolve to (the app's cache folder, ...) in a static cache for the life of
 * the process. Under Robolectric each test has a data folder of its own while the classes stay
 * loaded, so a test after the first that shared a file would get the first test's folders. The
 * cache is emptied when the run starts (ShadowModelManager.StartRun), as in a new process.
 * State kept: none.
 */
package standin;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

final class FileProviderCache {

	private FileProviderCache() {
	}

	static void clear() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			Map<?, ?> folders = (Map<?, ?>) cache.get(null);
			synchronized (folders) {
				folders.clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
