/*
 * Stand-in for Android's delivery of a broadcast to a receiver registered at run time (the host's part, not the
 * native library): Android hands such a receiver the context it was registered on, an activity for a receiver that
 * an activity registered, where Robolectric hands it the sender's base context. This delivers the registering
 * context's outer context, as Android does; receivers from the manifest are left as they are. An activity's
 * context has the activity as its outer context only when Robolectric gives each activity a context of its own,
 * which the build asks for (robolectric.createActivityContexts in pom.xml's argLine).
 * State kept: none.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

@Implements(BroadcastReceiver.class)
public class ShadowBroadcastReceiver extends org.robolectric.shadows.ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver realReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		// A receiver registered on more than one context gets the outer context of the first
		// matching registration for every delivery, whereas Android passes each registration's own
		// context.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == realReceiver && wrapper.context != null) {
				context = outer(wrapper.context);
				break;
			}
		}
		super.onReceive(context, intent, abort);
	}

	private static Context outer(Context context) {
		try {
			Method outer = context.getClass().getDeclaredMethod("getOuterContext");
			outer.setAccessible(true);
			return (Context) outer.invoke(context);
		} catch (ReflectiveOperationException e) {
			return context;
		}
	}
}
