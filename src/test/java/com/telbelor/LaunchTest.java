/*
 * Checks that AppStart's launch leaves NeActivity in front and resumed; the failure message names
 * whatever activity is in front instead.
 */
package com.telbelor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void theStartEndsWithTheGameViewResumed() {
		Activity front = new AppStart().launch();

		assertTrue(String.valueOf(front), front instanceof NeActivity);
		assertTrue(front.isResumed());
	}
}
