/*
 * Checks the DETECT page of the main screen. With the car connected, a check marks each of the
 * four parts good or bad from the simulated device's health values, and leaves the scan arrow back
 * at its start. Without a car, the page says so and ignores taps. Each test reaches the page
 * through the drawer, and a running check shows its progress in the button's label.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HealthTest extends AppTest {

	/** Opens the main screen's DETECT page from the drawer and returns the page's view. */
	private static View detectPage() {
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		main.findViewById(R.id.btn_left).performClick();
		shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(2);
		idle(100);
		return main.findViewById(R.id.content_frame);
	}

	/**
	 * Four parts, in the order battery, motor, circuit, driver. A part adds "good" when its yes
	 * mark shows and "bad" when its no mark shows, so setHealth(1, 0, 1, 1) reads "good bad good
	 * good".
	 */
	private static String marks(View page) {
		StringBuilder marks = new StringBuilder();
		for (int id : new int[] {R.id.include_detect_battery, R.id.include_detect_motor, R.id.include_detect_circuit, R.id.include_detect_driver}) {
			View part = page.findViewById(id);
			marks.append(part.findViewById(R.id.detect_yes).getVisibility() == View.VISIBLE ? "good " : "")
					.append(part.findViewById(R.id.detect_no).getVisibility() == View.VISIBLE ? "bad " : "");
		}
		return marks.toString().trim();
	}

	@Test
	public void detectionMarksEachPartFromTheDevice() {
		device.setHealth(1, 0, 1, 1);
		connect();
		View page = detectPage();
		TextView button = page.findViewById(R.id.btn_detect);
		assertEquals("Start check", button.getText().toString());
		View arrow = page.findViewById(R.id.scan_arrow);
		// The sweep's start lies a tenth of the scan view's width to the right of the arrow's X
		// before the check.
		float arrowAt = arrow.getX() + page.findViewById(R.id.scan_view).getWidth() * 0.1f;
		button.performClick();
		waitFor(() -> button.getText().toString().endsWith("%"));
		View driver = page.findViewById(R.id.include_detect_driver);
		// The driver is marked last, so once it has a mark every part has one.
		waitFor(() -> driver.findViewById(R.id.detect_yes).getVisibility() == View.VISIBLE
				|| driver.findViewById(R.id.detect_no).getVisibility() == View.VISIBLE);
		assertEquals("good bad good good", marks(page));
		assertEquals(View.VISIBLE, page.findViewById(R.id.group_detail).getVisibility());
		// the scan arrow sweeps back and forth (16 passes of 500 ms, drawn here frame by frame) and
		// stays where its last sweep ends: at its start
		long frame = AnimationUtils.currentAnimationTimeMillis();
		// Each call moves the animation clock 500 ms, one pass, until the view drops its animation
		// or 100 calls have been made.
		for (int i = 0; i < 100 && arrow.getAnimation() != null; i++, frame += 500) {
			arrow.getAnimation().getTransformation(frame, new Transformation());
		}
		assertEquals(arrowAt, arrow.getX(), 0.5f);
	}

	@Test
	public void withoutTheCarThePageSaysSoAndIgnoresTaps() {
		View page = detectPage();
		TextView button = page.findViewById(R.id.btn_detect);
		assertEquals("Not connected", button.getText().toString());
		button.performClick();
		// Half a second gives any check that did start time to change the label.
		idle(500);
		assertEquals("Not connected", button.getText().toString());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.include_detect_battery).findViewById(R.id.progress).getVisibility());
		assertEquals("", marks(page));
	}
}
