/*
 * Exercises NeActivity under Robolectric. start() builds a fake expansion file of a chosen length,
 * initialises the library, builds the activity and runs the main looper, and each test then checks
 * the dialogs, window flags, device answers and file saving that follow. Private state such as the
 * static progressor and its dialog and thread is read by reflection through field().
 * ShadowCallback.calls records calls the activity makes back into the game and is cleared on each
 * start.
 */
package com.telbelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.telvator.bfglib.bfgManager;

import notgame.host.ShadowCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

	static File obbFile() {
		return new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.telbelor.obb");
	}

	/**
	 * Reads a declared field of c by reflection; passing null as o reads a static field.
	 */
	static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Starts the game view as StartActivity would, with or without a complete expansion file. */
	static NeActivity start(boolean withObb) throws Exception {
		// true stands for a file of 550000000 bytes, false for no file.
		return start(withObb ? 550000000 : 0);
	}

	/** Starts the game view with an expansion file of that length (none when 0). */
	static NeActivity start(long obbLength) throws Exception {
		// Clearing the recorded calls and deleting any earlier file lets start run twice in one
		// test, as hideDuringDelayCancelsShow does.
		ShadowCallback.calls.clear();
		ShadowEnvironment.addExternalDir("sd");
		obbFile().delete();
		if (obbLength > 0) {
			obbFile().getParentFile().mkdirs();
			// setLength sizes the file without writing any content; only its length is set.
			RandomAccessFile f = new RandomAccessFile(obbFile(), "rw");
			f.setLength(obbLength);
			f.close();
		}
		// The library is set up with a plain activity before NeActivity is built, and idle then
		// runs whatever the start posted to the main looper.
		bfgManager.initializeWithActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new android.os.Bundle());
		NeActivity a = Robolectric.buildActivity(NeActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void startWithoutObbShowsDownloadDialog() throws Exception {
		start(false);
		// progressor is static on NeActivity, so null is passed as the owner; obbProgress is the
		// download dialog it holds.
		ProgressDialog d = (ProgressDialog) field(Progressor.class, field(NeActivity.class, null, "progressor"), "obbProgress");
		assertTrue(d.isShowing());
		assertEquals("Downloading game resources", shadowOf(d).getMessage().toString());
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		assertTrue(NeActivity.isDialogShow());
	}

	@Test
	public void startWithObbShowsLoadingFullScreenLandscape() throws Exception {
		NeActivity a = start(true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
		View decor = a.getWindow().getDecorView();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Clears the UI flags so the focus change must set hide-navigation again.
		decor.setSystemUiVisibility(0);
		a.onWindowFocusChanged(true);
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		assertFalse(NeActivity.isTablet());
		assertEquals("phone", NeActivity.getParadigm());
		assertEquals("portrait", NeActivity.getOrientation());
		// Switching to a 720dp-wide landscape configuration turns each answer above to its tablet
		// and landscape form.
		RuntimeEnvironment.setQualifiers("sw720dp-land");
		assertTrue(NeActivity.isTablet());
		assertEquals("tablet", NeActivity.getParadigm());
		assertEquals("landscape", NeActivity.getOrientation());
		// Level 5 must call nothing back, while level 10 must call cleanResource().
		a.onTrimMemory(5);
		assertTrue(ShadowCallback.calls.isEmpty());
		a.onTrimMemory(10);
		assertEquals("cleanResource()", ShadowCallback.calls.get(0));
		Configuration c = new Configuration(a.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The activity writes landscape back into the configuration it is given, even when
		// portrait is passed in.
		a.onConfigurationChanged(c);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, c.orientation);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs showLoading2, with hideLoading during its wait when asked; answers whether the indicator shows. */
	static boolean delayedShow(boolean bHide) throws Exception {
		NeActivity.hideLoading();
		NeActivity.showLoading2();
		Thread t = (Thread) field(Progressor.class, field(NeActivity.class, null, "progressor"), "showLoadingThread");
		// Waits until the loading thread sits in a timed wait, so the hide below falls inside its
		// delay; the thread must reach that state, since the loop has no other exit.
		while (t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		if (bHide) {
			NeActivity.hideLoading();
		}
		// Joining and then idling runs anything the thread posted to the main looper before the
		// result is read.
		t.join();
		idle();
		return ShadowDialog.getLatestDialog().isShowing() && NeActivity.isDialogShow();
	}

	@Test
	public void loadingIndicatorShowsAndHides() throws Exception {
		start(true);
		NeActivity.hideLoading();
		assertFalse(ShadowDialog.getLatestDialog().isShowing() || NeActivity.isDialogShow());
		NeActivity.showLoading();
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && NeActivity.isDialogShow());
		assertTrue(delayedShow(false));
	}

	@Test
	public void hideDuringDelayCancelsShow() throws Exception {
		start(true);
		assertFalse(delayedShow(true));
		// Hidden on the UI thread right away, before the wait has begun.
		start(true);
		NeActivity.hideLoading();
		NeActivity.showLoading2();
		NeActivity.hideLoading();
		((Thread) field(Progressor.class, field(NeActivity.class, null, "progressor"), "showLoadingThread")).join();
		idle();
		assertFalse(NeActivity.isDialogShow());
	}

	@Test
	public void savesMediaToPublicFolders() throws Exception {
		start(true);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		pictures.mkdirs();
		music.mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 PNG goes in, so a saved file that begins with the JPEG start marker 0xFFD8
		// shows the image was re-encoded.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		NeActivity.AndroidSaveToPhotos("a/b/shot", png.toByteArray());
		// The directory part of the name is dropped and NotGame_ is put before it, with a .jpg
		// ending.
		File jpg = new File(pictures, "NotGame_shot.jpg");
		byte[] b = Files.readAllBytes(jpg.toPath());
		assertEquals(0xFFD8, ((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan the saved file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(Uri.fromFile(jpg), sent.get(sent.size() - 1).getData());
		NeActivity.AndroidSaveToMusics("tune", new byte[] {1, 2, 3});
		// Music bytes are written unchanged under the same prefix with an .mp3 ending.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(music, "NotGame_tune.mp3").toPath()));
	}

	@Test
	public void deviceAndAppAnswers() throws Exception {
		NeActivity a = start(true);
		ShadowBuild.setManufacturer("lg");
		ShadowBuild.setModel("g3");
		// The maker's name is capitalised and joined to the model with a space.
		assertEquals("Lg g3", NeActivity.getDeviceName());
		assertEquals(35, NeActivity.getAndroidVersion());
		assertEquals(Locale.getDefault().getLanguage(), NeActivity.getLang());
		assertEquals(1, NeActivity.getBuildVersion());
		assertEquals(obbFile().getPath(), NeActivity.getObbFilePath());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		// Stats are 100 blocks, 20 free and 10 available; the answer 10 times BLOCK_SIZE shows it
		// counts available blocks, not free ones.
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, NeActivity.hasFreeSpace());
		NeActivity.installGameFinder();
		assertNull(shadowOf(a).getNextStartedActivity());
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, info);
		NeActivity.installGameFinder();
		// Once a handler is registered for the store link, that link's data is what gets started.
		assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
	}
}
