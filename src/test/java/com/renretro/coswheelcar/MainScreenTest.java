/*
 * Exercises the main screen's frame. The drawer shows and hides while the content slides by the
 * drawer's width, and each picked page sets the action bar. The right button and the search box
 * start the light and search screens. The speed and battery warnings slide in and out over a
 * shared backdrop. A last test opens the store and about pages under a Chinese locale. Pages are
 * picked by Index_Page ordinals, which the tests use as drawer list positions.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class MainScreenTest extends AppTest {

	/** Visibility of the search box, right button, title and bottom line. */
	private static int[] actionBar(MainSlidingActivity main) {
		int[] ids = {R.id.group_search, R.id.btn_right, R.id.text_title, R.id.bottom_line};
		int[] visibility = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			visibility[i] = main.findViewById(ids[i]).getVisibility();
		}
		return visibility;
	}

	private static void pick(MainSlidingActivity main, int page) {
		shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(page);
		// Gives the page change time to run before the bar is read.
		idle(100);
	}

	@Test
	public void drawerSwitchesPagesWithTheirActionBar() {
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		idle(100);
		View drawer = (View) main.findViewById(R.id.drawer_list).getParent();
		// The parent of the action title is the content that slides aside when the drawer opens.
		View content = (View) main.findViewById(R.id.action_title).getParent();
		// The home page shows the search box and right button and hides the title and line; titled
		// pages show the reverse.
		int[] home = {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
		int[] titled = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
		assertArrayEquals(home, actionBar(main));
		assertEquals(View.INVISIBLE, drawer.getVisibility());

		main.findViewById(R.id.btn_left).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals(drawer.getWidth(), content.getTranslationX(), 0);
		main.findViewById(R.id.btn_left).performClick();
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		assertEquals(0, content.getTranslationX(), 0);

		main.findViewById(R.id.btn_left).performClick();
		pick(main, MainSlidingActivity.Index_Page.DETECT.ordinal());
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		assertArrayEquals(titled, actionBar(main));
		main.findViewById(R.id.btn_left).performClick();
		pick(main, MainSlidingActivity.Index_Page.HOME.ordinal());
		assertArrayEquals(home, actionBar(main));

		main.findViewById(R.id.btn_right).performClick();
		// getNextStartedActivity takes the intent off the queue, so the next check sees only the
		// search start.
		assertEquals(LightActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.searchET).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Where a warning is drawn, as its horizontal offset once its slide has ended. */
	private static float drawnAt(View warning) {
		Transformation end = new Transformation();
		// Sampled at the current animation time after the idle has passed the slide's end, so the
		// matrix holds the final offset.
		warning.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	@Test
	public void warningsSlideInAndOut() {
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		// A speed warning at rest sits one content width to the right, fully transparent, as are
		// the battery warning and the backdrop.
		idle(1100);
		View speed = main.findViewById(R.id.warn_speed);
		View battery = main.findViewById(R.id.warn_battery);
		View backdrop = main.findViewById(R.id.move_view_bg);
		int width = main.findViewById(R.id.content_frame).getWidth();
		assertEquals(width, drawnAt(speed), 0);
		assertEquals(0f, speed.getAlpha() + battery.getAlpha() + backdrop.getAlpha(), 0);

		main.openSpeedWarn();
		idle(1100);
		assertEquals(0, drawnAt(speed), 0);
		// An open warning and the backdrop are both fully opaque, so their alphas add up to 2.
		assertEquals(2f, speed.getAlpha() + backdrop.getAlpha(), 0);
		main.closeSpeedWarn();
		idle(1100);
		assertEquals(width, drawnAt(speed), 0);
		assertEquals(0f, backdrop.getAlpha(), 0);

		main.openBatteryWarn();
		idle(1100);
		assertEquals(0, drawnAt(battery), 0);
		assertEquals(2f, battery.getAlpha() + backdrop.getAlpha(), 0);
		main.closeBatteryWarn();
		idle(1100);
		// The battery warning leaves to the left, while the speed warning leaves to the right.
		assertEquals(-width, drawnAt(battery), 0);
		assertEquals(0f, backdrop.getAlpha(), 0);
	}

	@Test
	@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
	public void storeAndAboutPagesShowTheirText() {
		// The store text is compared with its resource, so the check holds under this locale; the
		// version line is expected as the same text in any locale.
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		main.findViewById(R.id.btn_left).performClick();
		pick(main, MainSlidingActivity.Index_Page.STORE.ordinal());
		// The store page's notice is the first child of the fragment's root view.
		TextView notice = (TextView) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()).getChildAt(0);
		assertEquals(main.getString(R.string.store_text), notice.getText().toString());
		main.findViewById(R.id.btn_left).performClick();
		pick(main, MainSlidingActivity.Index_Page.ABOUT.ordinal());
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());
	}
}
