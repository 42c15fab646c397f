package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RideModeTest extends AppTest {
	private static final float[] LEFT = {0.1f, 0.8f}, TOP = {0.5f, 0.1f}, RIGHT = {0.9f, 0.8f};

	/** Draws the view as the screen does (it sizes its regions there), then taps it at a point given in fractions. */
	private static void tap(View modes, float[] at) {
		modes.draw(new Canvas(Bitmap.createBitmap(modes.getWidth(), modes.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		float x = modes.getWidth() * at[0], y = modes.getHeight() * at[1];
		modes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		modes.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a region and checks the gear the car got and the mode the ride screen was opened with. */
	private void ride(MainSlidingActivity main, View modes, float[] at, int gear, int mode) {
		tap(modes, at);
		waitFor(() -> device.getGear() == gear);
		Intent ride = shadowOf(main).getNextStartedActivity();
		assertEquals(TravelingActivity.class.getName(), ride.getComponent().getClassName());
		assertEquals(mode, ride.getIntExtra("mode", 0));
	}

	private static MainSlidingActivity dashboard() {
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		idle(100);
		return main;
	}

	@Test
	public void buttonsSendGearsAndOpenTheRide() {
		connect();
		LocalConfig.country = "Malaysia";
		MainSlidingActivity main = dashboard();
		View modes = main.findViewById(R.id.ride_mode);
		assertEquals(View.VISIBLE, modes.getVisibility());
		ride(main, modes, RIGHT, 2, 3);
		ride(main, modes, TOP, 3, 2);
		ride(main, modes, LEFT, 1, 1);
	}

	@Test
	public void catapultNeedsAKnownCountryOtherThanSingapore() {
		connect();
		MainSlidingActivity main = dashboard();
		View modes = main.findViewById(R.id.ride_mode);
		tap(modes, TOP);
		idle(300);
		assertEquals(main.getString(R.string.mode3_alert_no_location),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		LocalConfig.country = "Singapore"; // as a location fix sets it while the dashboard is shown
		tap(modes, TOP);
		idle(300);
		assertEquals(main.getString(R.string.mode3_alert_banned),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, device.getGear());
		assertNull(shadowOf(main).getNextStartedActivity());

		// a dashboard built in Singapore offers only the two other modes
		MainSlidingActivity singapore = dashboard();
		assertEquals(View.INVISIBLE, singapore.findViewById(R.id.ride_mode).getVisibility());
		View two = singapore.findViewById(R.id.ride_mode_special);
		assertEquals(View.VISIBLE, two.getVisibility());
		ride(singapore, two, RIGHT, 2, 3);
		ride(singapore, two, LEFT, 1, 1);
	}
}
