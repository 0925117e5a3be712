/*
 * Plays the system's part in the expansion-file download. download() starts the game with a file
 * of the given length, binds NotDownloaderService, asks the game to start the download and passes
 * any service start it sends to the service. The returned client stub lets a test talk back to the
 * game as the service would. The tests check the state-15 answer with its error log, progress text
 * and completion, and the shared state messages.
 */
package com.telbelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import notgame.host.ShadowCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {

	/** Starts the download as the game does, with the system's side played by the test. */
	static IStub download(long obbLength) throws Exception {
		NeActivity a = GameViewTest.start(obbLength);
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<NotDownloaderService> sc = Robolectric.buildService(NotDownloaderService.class).create();
		// Makes the game's bind to NotDownloaderService get this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotDownloaderService.class), sc.get().onBind(null));
		NeActivity.startObbDownload();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is started only when the game asks for it; with no start intent the stub is
		// returned as is.
		if (started != null) {
			assertEquals(NotDownloaderService.class.getName(), started.getComponent().getClassName());
			// Hands the game's start intent to the service as its first start command, then lets
			// the main looper deliver the replies.
			sc.withIntent(started).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (IStub) GameViewTest.field(NeActivity.class, a, "mDownloaderClientStub");
	}

	@Test
	public void downloadIsRefusedUnlicensed() throws Exception {
		assertNotNull(download(0));
		assertTrue(ShadowCallback.calls.contains("onObbDownloadStateChanged(15)"));
		boolean bLogged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NeActivity")) {
			bLogged |= item.type == Log.ERROR && item.msg.contains("may not have purchased");
		}
		assertTrue(bLogged);
	}

	/** An interrupted download left a short file: the game asks again and hears the refusal. */
	@Test
	public void shortObbIsDownloadedAgain() throws Exception {
		// A 4096-byte file counts as short, so the game asks for the download again and gets the
		// same state 15.
		assertNotNull(download(4096));
		assertTrue(ShadowCallback.calls.contains("onObbDownloadStateChanged(15)"));
	}

	@Test
	public void progressAndCompletionReachDialogAndGame() throws Exception {
		IDownloaderClient service = DownloaderClientMarshaller.CreateProxy(download(0).getMessenger());
		ProgressDialog d = (ProgressDialog) GameViewTest.field(Progressor.class, GameViewTest.field(NeActivity.class, null, "progressor"), "obbProgress");
		// 200 << 20 is 209715200 bytes and 50 << 20 is 52428800, shown as 50.00MB of 200.00MB; 30
		// and 1.5 are passed on to the game unchanged.
		service.onDownloadProgress(new DownloadProgressInfo(200L << 20, 50L << 20, 30, 1.5f));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading game resources: 50.00MB / 200.00MB", shadowOf(d).getMessage().toString());
		assertTrue(ShadowCallback.calls.contains("onObbDownloadProgress(209715200, 52428800, 30, 1.5)"));
		service.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowCallback.calls.contains("onObbDownloadCompleted()"));
		assertFalse(d.isShowing());
		assertFalse(NeActivity.isDialogShow());
	}

	@Test
	public void stateMessagesShareAndDefault() {
		// States 8 and 10 share a message, as do 9 and 11, while 0 and 19 fall back to
		// Starting....
		assertEquals(NeActivity.getDownloaderMessageFromState(8), NeActivity.getDownloaderMessageFromState(10));
		assertEquals(NeActivity.getDownloaderMessageFromState(9), NeActivity.getDownloaderMessageFromState(11));
		assertNotEquals(NeActivity.getDownloaderMessageFromState(8), NeActivity.getDownloaderMessageFromState(9));
		assertEquals("Starting...", NeActivity.getDownloaderMessageFromState(0));
		assertEquals("Starting...", NeActivity.getDownloaderMessageFromState(19));
	}
}
