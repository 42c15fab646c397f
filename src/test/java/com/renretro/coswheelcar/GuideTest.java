/*
 * Covers the route guide. The search screen turns a typed place into a guide started with lat,
 * long and destination extras, or shows a toast when the geocoder finds nothing. The guide screen
 * formats distance, time, the turn arrow and the car's speed and battery. The rider's position
 * lives in static Constants fields that the guide reads, so each test resets them afterwards. The
 * format test calls onNaviInfoUpdate directly on a guide started without extras.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.amap.api.navi.model.NaviInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

public class GuideTest extends AppTest {

	/**
	 * Constants are static and outlive a test, so a position set here would otherwise leak into
	 * later tests.
	 */
	@After
	public void forgetTheRidersPlace() {
		Constants.localLatitude = 0;
		Constants.localLongitude = 0;
	}

	/**
	 * Returns the resource id the direction image's drawable was loaded from, for comparison with
	 * R.drawable ids.
	 */
	private static int arrow(GuideActivity guide) {
		return shadowOf(((ImageView) guide.findViewById(R.id.guide_direction)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aFoundDestinationOpensTheGuideAndNoMatchSaysSo() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = search.findViewById(R.id.search_input);
		input.setText("Atlantis");
		search.findViewById(R.id.search_btn).performClick();
		// No addresses are configured yet, so the search finds none, shows a toast and starts
		// nothing.
		assertEquals("No place found for \"Atlantis\"", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		Address marinaBay = new Address(Locale.ENGLISH);
		marinaBay.setLatitude(1.2868);
		marinaBay.setLongitude(103.8545);
		// The shadow geocoder now answers any lookup with this single address.
		shadowOf(search.mGeocoder).setFromLocation(Collections.singletonList(marinaBay));
		input.setText(" Marina Bay ");
		search.findViewById(R.id.search_btn).performClick();
		Intent guide = shadowOf(search).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(1.2868, guide.getDoubleExtra("lat", 0), 0);
		assertEquals(103.8545, guide.getDoubleExtra("long", 0), 0);
		// The padded input comes back trimmed in the destination extra.
		assertEquals("Marina Bay", guide.getStringExtra("destination"));
		assertTrue(search.isFinishing());
	}

	@Test
	public void theGuideShowsTheRouteAndTheCar() {
		connect();
		device.setRotateSpeed(10);
		device.setBatteryLevel(40);
		// the rider stands 0.02 degrees of longitude west of the destination: about 2.2 km due east
		Constants.localLatitude = 1.3;
		Constants.localLongitude = 103.8;
		Intent intent = new Intent().putExtra("lat", 1.3).putExtra("long", 103.82).putExtra("destination", "East");
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		// Waits until a device report has reached the speed field.
		waitFor(() -> !"0".equals(text(guide, R.id.txt_speed)));

		assertEquals("East", text(guide, R.id.txt_title));
		// The 2223 m left show as 2.2km in the total, and the 1853 s left as 30m53s.
		assertEquals("2.2km", text(guide, R.id.txt_mileage));
		assertEquals("30m53s", text(guide, R.id.txt_time));
		assertEquals(R.drawable.lane_0_2, arrow(guide));
		assertEquals("2223m", text(guide, R.id.guide_segment_left));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_group).getVisibility());
		assertEquals("15.1", text(guide, R.id.txt_speed));
		View track = (View) guide.findViewById(R.id.battery_progress).getParent();
		// A 40 % battery fills 40 hundredths of the track, in whole pixels.
		assertEquals(track.getWidth() * 40 / 100, guide.findViewById(R.id.battery_progress).getLayoutParams().width);

		// The hide button toggles the data group between invisible and visible.
		guide.findViewById(R.id.btn_hide).performClick();
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.group_data).getVisibility());
		guide.findViewById(R.id.btn_hide).performClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.group_data).getVisibility());
	}

	@Test
	public void distanceTimeAndTurnFormats() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The third value is the segment left, the fourth the distance left and the fifth the
		// seconds left; the first picks the arrow. 999 m still shows in metres and 59 s as seconds
		// alone.
		guide.onNaviInfoUpdate(new NaviInfo(2, 270, 40, 999, 59));
		assertEquals("999m 59s 40m", text(guide, R.id.txt_mileage) + " " + text(guide, R.id.txt_time) + " " + text(guide, R.id.guide_segment_left));
		assertEquals(R.drawable.lane_0_2_1, arrow(guide));
		guide.onNaviInfoUpdate(new NaviInfo(8, 180, 5, 1000, 65));
		// 1000 m switches to kilometres, and 65 s reads 1m5s.
		assertEquals("1.0km 1m5s", text(guide, R.id.txt_mileage) + " " + text(guide, R.id.txt_time));
		assertEquals(R.drawable.lane_0_4, arrow(guide));
		guide.onNaviInfoUpdate(new NaviInfo(9, 0, 5, 12399, 3725));
		// 12399 m shows 12.3km, cut rather than rounded, and 3725 s is 1 h, 2 min, 5 s; turn kind
		// 9 hides the arrow group.
		assertEquals("12.3km 1h2m5s", text(guide, R.id.txt_mileage) + " " + text(guide, R.id.txt_time));
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.guide_group).getVisibility());
		// arrived: no time left keeps the last one
		guide.onNaviInfoUpdate(new NaviInfo(9, 0, 0, 0, 0));
		assertEquals("0m 1h2m5s", text(guide, R.id.txt_mileage) + " " + text(guide, R.id.txt_time));
	}
}
