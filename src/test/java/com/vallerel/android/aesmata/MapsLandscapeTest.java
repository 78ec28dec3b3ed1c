/*
 * Runs every MapScreenTest job in MapsLandscape started with type l. It also checks that the
 * manifest, not the intent, fixes that screen in landscape.
 */
package com.vallerel.android.aesmata;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import org.junit.Test;

public class MapsLandscapeTest extends MapScreenTest {
	@Override
	Class<? extends Activity> screen() {
		return MapsLandscape.class;
	}

	@Override
	String type() {
		return "l";
	}

	@Test
	public void manifestHoldsItInLandscape() throws Exception {
		ActivityInfo info = activity.getPackageManager()
				.getActivityInfo(new ComponentName(activity, MapsLandscape.class), 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
	}
}
