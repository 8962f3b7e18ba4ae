/*
 * Stand-in for the native teamwork messaging behind hm/teamworkclient/TWMessageController in
 * nativebimx (the product's engine, not rebuilt). The stand-in reaches no teamwork server (see
 * ShadowTWMailCache): a refresh of the mail cache ends at once with nothing fetched, and a message
 * or draft sent is stored nowhere and refused for no recipient (its update pair is empty).
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.MessageUpdatePair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.teamworkclient.TWMessageController", isInAndroidSdk = false)
public class ShadowTWMessageController {

	@Implementation
	protected void refreshTWMailCacheNative() {
		ShadowTWMailCache.refreshEnded();
	}

	@Implementation
	protected MessageUpdatePair saveDraftNative(Message anMessage, int updatedMailID) {
		return new MessageUpdatePair();
	}

	@Implementation
	protected MessageUpdatePair replyMessageNative(Message anMessage, int baseMailId) {
		return new MessageUpdatePair();
	}

	@Implementation
	protected MessageUpdatePair sendMessageNative(Message anMessage) {
		return new MessageUpdatePair();
	}

	@Implementation
	protected MessageUpdatePair updateDraftNative(Message anMessage, int updatedMailID) {
		return new MessageUpdatePair();
	}
}
