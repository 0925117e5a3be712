// Stand-in for the native game (libnotgame) under Robolectric: Callback's native methods log
// each call with its arguments instead of reaching the game.
package notgame.host;

import android.util.Log;

import com.telbelor.Callback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Callback.class)
public class ShadowCallback {

	/** Every call the app made, as "name(args)", oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void log(List<String> list, String call) {
		list.add(call);
		Log.i("NativeGame", call);
	}

	@Resetter
	public static void reset() {
		calls.clear();
	}

	@Implementation
	protected static void goToMainMenu() {
		log(calls, "goToMainMenu()");
	}

	@Implementation
	protected static void cleanResource() {
		log(calls, "cleanResource()");
	}

	@Implementation
	protected static void onObbDownloadStateChanged(int newState) {
		log(calls, "onObbDownloadStateChanged(" + newState + ")");
	}

	@Implementation
	protected static void onObbDownloadCompleted() {
		log(calls, "onObbDownloadCompleted()");
	}

	@Implementation
	protected static void onObbDownloadProgress(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		log(calls, "onObbDownloadProgress(" + overallTotal + ", " + overallProgress + ", " + timeRemaining + ", " + currentSpeed + ")");
	}

	/** The stand-in holds no string table: it answers the id it was given. */
	@Implementation
	protected static String getStringById(String id) {
		log(calls, "getStringById(" + id + ")");
		return id;
	}

	@Implementation
	protected static void fullHideWait() {
		log(calls, "fullHideWait()");
	}

	@Implementation
	protected static void purchaseResult(boolean bought) {
		log(calls, "purchaseResult(" + bought + ")");
	}
}
