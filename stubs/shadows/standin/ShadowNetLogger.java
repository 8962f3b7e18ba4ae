/*
 * Stand-in for the native side of utils/NetLogger in nativebimx (the product's engine, not
 * rebuilt): the folder the log events are written to.
 * State kept: the events path as last set.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.utils.NetLogger", isInAndroidSdk = false)
public class ShadowNetLogger {

	private static volatile String eventsPath;

	@Implementation
	protected static void setEventsPath(String path) {
		eventsPath = path;
	}

	@Implementation
	protected static String getEventsPath() {
		return eventsPath;
	}
}
