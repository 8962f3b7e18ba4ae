/*
 * Stand-in for the native side of utils/Network in nativebimx (the product's engine, not
 * rebuilt): the support log switch. Verbose logging runs between start and stop; the counter
 * counts the taps on the version item until it is reset.
 * State kept: whether verbose logging runs, and the tap counter.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.bellano.bimx.utils.Network", isInAndroidSdk = false)
public class ShadowNetwork {

	private static volatile boolean verboseLogging;
	private static volatile int verboseLoggingCounter;

	@Resetter
	public static void reset() {
		verboseLogging = false;
		verboseLoggingCounter = 0;
	}

	@Implementation
	protected static boolean isVerboseLoggingStarted() {
		return verboseLogging;
	}

	@Implementation
	protected static void startVerboseLogging() {
		verboseLogging = true;
	}

	@Implementation
	protected static void stopVerboseLogging() {
		verboseLogging = false;
	}

	@Implementation
	protected static int getVerboseLoggingCounter() {
		return verboseLoggingCounter;
	}

	@Implementation
	protected static void incrementVerboseLoggingCounter() {
		verboseLoggingCounter++;
	}

	@Implementation
	protected static void resetVerboseLoggingCounter() {
		verboseLoggingCounter = 0;
	}
}
