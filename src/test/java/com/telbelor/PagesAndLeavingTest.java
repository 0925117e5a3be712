/*
 * Launches the game through AppStart and checks pages opened in the in-app browser, the more-games
 * button with and without a network, and the home and exit actions. shownPage runs the main looper
 * and reads the URL last loaded into the WebView of the latest dialog.
 */
package com.telbelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvator.bfglib.LibReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import notgame.host.ShadowCallback;

@RunWith(RobolectricTestRunner.class)
public class PagesAndLeavingTest {

	private NeActivity ne;

	@Before
	public void setUp() {
		LibReset.reset();
		ne = (NeActivity) new AppStart().launch();
	}

	private static String shownPage() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The WebView is expected as the first child of the dialog's content view.
		WebView w = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(w).getLastLoadedUrl();
	}

	@Test
	public void pagesOpenInTheInAppBrowser() {
		NeActivity.openURL("http://example.com/news");
		assertEquals("http://example.com/news", shownPage());
		NeActivity.showPrivacy();
		assertEquals("http://example.com/privacy", shownPage());
		NeActivity.showTerms();
		assertEquals("http://example.com/terms", shownPage());
		NeActivity.showSupport();
		// The support page carries the version and device as query parameters.
		assertTrue(shownPage().startsWith("http://example.com/support?version=1.0&device="));
	}

	@Test
	public void moreGamesOpensOnlyWithAConnectionAndClosesToTheMenu() {
		assertTrue(NeActivity.internetConnection());
		NeActivity.moreGamesPress();
		assertEquals("http://example.com/moregames", shownPage());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the more-games page calls goToMainMenu back in the game.
		assertTrue(ShadowCallback.calls.contains("goToMainMenu()"));

		ConnectivityManager cm = (ConnectivityManager) ne.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes internetConnection false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NeActivity.internetConnection());
		NeActivity.moreGamesPress();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The alert is also the latest dialog, so no page dialog was opened after it.
		assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
	}

	@Test
	public void goHomeKeepsTheGameRunningAndExitEndsIt() throws Exception {
		NeActivity.goHome();
		// goHome starts the home screen but leaves the game activity running.
		assertTrue(home().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ne.isFinishing());
		// Called off the main thread, as by the game: the process end it queues never runs.
		Thread t = new Thread(NeActivity::exit);
		t.start();
		t.join();
		// exit starts home with isExitAction set and finishes the game; the task still pending on
		// the main looper shows its queued process end did not run.
		assertTrue(home().getBooleanExtra("isExitAction", false));
		assertTrue(ne.isFinishing());
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static Intent home() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
