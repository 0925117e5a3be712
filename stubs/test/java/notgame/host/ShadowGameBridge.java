// Stand-in for the native game (libnotgame) under Robolectric: GameBridge's native methods log
// each call with its arguments instead of reaching the game.
package notgame.host;

import com.telbelor.GameBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GameBridge.class)
public class ShadowGameBridge {

	/** Every call the app made, as "name(args)", oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Resetter
	public static void reset() {
		calls.clear();
	}

	@Implementation
	protected static void productInformationAvailable() {
		ShadowCallback.log(calls, "productInformationAvailable()");
	}

	@Implementation
	protected static void purchaseResult(boolean success, String productId) {
		ShadowCallback.log(calls, "purchaseResult(" + success + ", " + productId + ")");
	}

	@Implementation
	protected static void persistentInventoryUpdated() {
		ShadowCallback.log(calls, "persistentInventoryUpdated()");
	}
}
