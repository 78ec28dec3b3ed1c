/*
 * Runs every MapScreenTest job in Maps started with type p. It also checks that Maps turns the
 * type extra into its requested orientation.
 */
package com.vallerel.android.aesmata;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapsTest extends MapScreenTest {
	@Override
	Class<? extends Activity> screen() {
		return Maps.class;
	}

	@Override
	String type() {
		return "p";
	}

	@Test
	public void typeExtraChoosesTheOrientation() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		Intent landscape = new Intent(activity, Maps.class).putExtra("type", "l");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				Robolectric.buildActivity(Maps.class, landscape).create().get().getRequestedOrientation());
	}
}
