/*
 * Covers server prompts stored under the "prompts" setting. They appear on StartActivity only
 * after the branding screen has given way. An "internal" link loads in an in-app WebView dialog,
 * and any other link type, or none, opens an ACTION_VIEW intent. Showing a prompt records its
 * modifiedDateTime in the pasteboard under the message id and app identifier, and the same prompt
 * shows again only when that date changes.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telbelor.StartActivity;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ServerPromptTest {

	@Before
	public void setUp() {
		LibReset.reset();
	}

	private static void storePrompt(String linkType, String modified) {
		// The JSON uses unquoted keys and single quotes, which readFromJSON accepts here. The
		// prompt has id 7, a cancel button "Later" and one other button "Show" carrying the link,
		// and linkType is left out when null.
		bfgSettings.set("prompts", bfgSettings.readFromJSON("{p:[{messageId:7,title:'News',message:'A new game',"
				+ "cancelButtonTitle:'Later',modifiedDateTime:'" + modified + "',otherButtonTitle:{Show:"
				+ "{link:'http://example.com/offer'" + (linkType == null ? "" : ",linkType:'" + linkType + "'") + "}}}]}", null).get("p"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptWaitsForBrandingThenShowsOnceUntilModified() {
		storePrompt("internal", "2020-01-01 00:00:00");
		// StartActivity is set up and then paused while the branding screen is in front, and no
		// alert appears during branding.
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup().pause();
		ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class).setup();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Two seconds of looper time pass before branding pauses and StartActivity resumes. The
		// alert is then showing after another 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		branding.pause();
		start.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("News", shadowOf(alert).getTitle());
		assertEquals("A new game", shadowOf(alert).getMessage());
		assertEquals("Later", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Show with an internal link opens a dialog whose content view's first child is a WebView
		// loading the link. It also stores "7" → {app id → modified date}.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog page = ShadowDialog.getLatestDialog();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/offer", shadowOf(web).getLastLoadedUrl());
		Hashtable<?, ?> shown = (Hashtable<?, ?>) bfgUtils.getPasteboardItem("notificationsshown.pb").get("7");
		assertEquals("2020-01-01 00:00:00", shown.get(bfgUtils.getAppIdentifier()));

		// A restart with the same modified date shows no new alert; the latest alert is still the
		// first one.
		start.pause().stop().restart().resume();
		idle();
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());

		// A newer modified date makes the next resume show a new alert.
		storePrompt("internal", "2021-01-01 00:00:00");
		start.pause().stop().restart().resume();
		idle();
		assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void otherLinkOpensOutsideTheApp() {
		// A link with no type counts as another link too.
		String[] linkTypes = {"external", null};
		for (int i = 0; i < linkTypes.length; i++) {
			LibReset.reset();
			// Each round gets its own date, "2020-…" then "2021-…", so the shown record left in
			// the pasteboard by the first round does not hold back the second.
			storePrompt(linkTypes[i], "202" + i + "-01-01 00:00:00");
			Robolectric.buildActivity(StartActivity.class).setup(new Bundle());
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Opening outside the app shows up as an ACTION_VIEW intent for the link.
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://example.com/offer", view.getDataString());
		}
	}
}
