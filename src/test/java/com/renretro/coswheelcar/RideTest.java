package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideTest extends AppTest {
	/** Singapore: outside China, so the location client hands fixes on unshifted. */
	static final double LAT = 1.3000, LON = 103.8000;

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Waits (in real time) until the ride's location client has registered its listener, then stands
	 * at a place before the start: the client needs a fix within a few seconds, or it hands on an error
	 * (at 0, 0), and the place it knew last, if any, comes first.
	 */
	static void waitForGps(int before, double lon) {
		waitFor(() -> shadowOf(locationManager()).getLocationUpdateListeners().size() > before);
		fix(LAT - 0.001, lon, 2000);
	}

	/** A GPS receiver standing at one place: hands the fix to the location client every 200 ms for the given time. */
	static void fix(double lat, double lon, int millis) {
		for (int i = 0; i < millis; i += 200) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager()).simulateLocation(l);
			idle(100);
			idle(100);
		}
	}

	/** Clicks the ride's start button, letting the main looper run right before and after. */
	static View start(Activity ride) {
		idle(0);
		ride.findViewById(R.id.include_setout).findViewById(R.id.button).performClick();
		idle(0);
		return ride.findViewById(R.id.group_counting);
	}

	/** The average speeds (km/h, as shown) of a distance over 1 s up to the seconds shown. */
	static List<String> averages(int metres, String seconds) {
		List<String> all = new ArrayList<>();
		for (int s = 1; s <= Integer.parseInt(seconds.substring(1)); s++) {
			all.add(String.format("%.1f", (int) (metres / (float) s * 3600.0) / 1000f));
		}
		return all;
	}

	@Test
	public void rideFromDashboardEndsInResultAndHistory() throws Exception {
		device.setTotalMileage(12000);
		connect();
		ActivityController<MainSlidingActivity> main = Robolectric.buildActivity(MainSlidingActivity.class).setup();
		idle(300);
		StartApp.screenshot(main.get());
		int listeners = shadowOf(locationManager()).getLocationUpdateListeners().size();
		View modes = main.get().findViewById(R.id.ride_mode);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			modes.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, modes.getHeight() - 10, 0));
		}
		waitFor(() -> device.getGear() == 1);
		TravelingActivity ride = next(main.get(), TravelingActivity.class).get();
		assertEquals("Kids", text(ride, R.id.text_title));
		assertEquals(ride.getResources().getColor(R.color.speed_kidmode),
				((TextView) ride.findViewById(R.id.text_speed_main)).getCurrentTextColor());
		waitFor(() -> text(ride, R.id.txt_whole_mile).equals("12.0"));
		assertEquals("80%", text(ride, R.id.text_battery_percent));
		waitForGps(listeners, LON);

		View close = start(ride);
		assertEquals("0", text(close, R.id.text_mileage));
		for (int i = 0; i < 4; i++) {
			fix(LAT + i * 0.0001, LON, i == 0 ? 1500 : 1000);
		}
		device.setRotateSpeed(10);
		device.setTotalMileage(12300);
		device.sendReport();
		waitFor(() -> text(close, R.id.text_mileage).equals("300"));
		assertEquals("15", text(ride, R.id.text_speed_main));
		assertEquals(".07", text(ride, R.id.text_speed_main_dot));
		assertEquals("15.1", text(close, R.id.text_maxspeed));
		// 300 m over the seconds counted when the reading came, shown at the next tick
		String average = text(close, R.id.text_averagespeed);
		assertTrue(average, averages(300, text(close, R.id.text_wholetime_second)).contains(average));
		StartApp.screenshot(ride);

		close.findViewById(R.id.button).performClick();
		View question = ride.findViewById(R.id.pop_group);
		assertEquals(View.VISIBLE, question.getVisibility());
		ride.findViewById(R.id.btn_no).performClick();
		assertEquals(View.INVISIBLE, question.getVisibility());
		close.findViewById(R.id.button).performClick();
		String time = text(close, R.id.text_wholetime) + text(close, R.id.text_wholetime_second);
		ride.findViewById(R.id.btn_ok).performClick();
		TravelResultActivity result = next(ride, TravelResultActivity.class).get();
		assertEquals("300", text(result, R.id.text_mileage));
		assertEquals(time, text(result, R.id.text_wholetime) + text(result, R.id.text_wholetime_second));
		assertEquals("15.1", text(result, R.id.text_maxspeed));
		assertEquals(average, text(result, R.id.text_averagespeed));
		assertEquals(Arrays.asList(new LatLng(LAT, LON), new LatLng(LAT + 0.0001, LON),
				new LatLng(LAT + 0.0002, LON), new LatLng(LAT + 0.0003, LON)), TravelResultActivity.mLL);
		TripResultTest.look(result);

		StartApp.screenshot(TripHistoryTest.page(main.get(), 1));
		ListView trips = main.get().findViewById(R.id.travel_listview);
		assertEquals(1, trips.getChildCount());
		assertEquals("300", text(trips.getChildAt(0), R.id.travel_distance));
		assertEquals("300", text(main.get(), R.id.text_wholemiles));
	}

	/** The ride opened as the dashboard opens it, with a ride mode. */
	static TravelingActivity ride(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelingActivity.class).putExtra("mode", mode);
		return Robolectric.buildActivity(TravelingActivity.class, intent).setup().get();
	}

	/** The track keeps the first fix and drops fixes that imply more than 100 m/s since the last kept one. */
	@Test
	public void trackDropsFixesOver100MetresPerSecond() {
		TravelingActivity ride = ride(3);
		assertEquals("Normal", text(ride, R.id.text_title));
		double lon = LON + 0.01;
		waitForGps(0, lon);
		View close = start(ride);
		fix(LAT, lon, 1500);
		fix(LAT + 0.01, lon, 1000);
		fix(LAT + 0.0005, lon, 1500);
		close.findViewById(R.id.button).performClick();
		ride.findViewById(R.id.btn_ok).performClick();
		assertEquals(Arrays.asList(new LatLng(LAT, lon), new LatLng(LAT + 0.0005, lon)), TravelResultActivity.mLL);
	}

	/**
	 * The ride's distance counts from the first non-zero mileage read, the average is metres per second
	 * counted times 3600, the maximum keeps its decimals and only rises; 1000 m and more show in km.
	 */
	@Test
	public void rideFiguresFromTheCarReadings() {
		connect();
		TravelingActivity ride = ride(2);
		assertEquals("Catapult", text(ride, R.id.text_title));
		waitFor(() -> text(ride, R.id.text_battery_percent).equals("80%"));
		device.setTotalMileage(5000);
		device.setRotateSpeed(10);
		device.sendReport();
		waitFor(() -> text(ride, R.id.txt_whole_mile).equals("5.0"));
		View close = start(ride);
		idle(2000);
		device.setTotalMileage(6534);
		device.setRotateSpeed(12);
		device.sendReport();
		waitFor(() -> text(close, R.id.text_mileage).equals("1.53"));
		assertEquals("km", text(close, R.id.milage_unit));
		assertEquals("18.1", text(close, R.id.text_maxspeed));
		assertTrue(averages(1534, text(close, R.id.text_wholetime_second)).contains(text(close, R.id.text_averagespeed)));
		device.setRotateSpeed(5);
		device.sendReport();
		waitFor(() -> text(ride, R.id.text_speed_main).equals("07"));
		idle(1000);
		assertEquals("18.1", text(close, R.id.text_maxspeed));
	}

	/** Leaving the ride stops its clock and its location client. */
	@Test
	public void leavingTheRideStopsItsClockAndLocation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelingActivity.class).putExtra("mode", 1);
		ActivityController<TravelingActivity> ride = Robolectric.buildActivity(TravelingActivity.class, intent).setup();
		waitFor(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		waitFor(() -> text(ride.get(), R.id.text_wholetime_second).equals(":01"));
		ride.pause().stop().destroy();
		waitFor(() -> shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		idle(2100);
		assertEquals(":01", text(ride.get(), R.id.text_wholetime_second));
	}
}
