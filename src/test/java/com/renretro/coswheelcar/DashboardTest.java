/*
 * Checks what the main screen's dashboard shows from the simulated device: one report's speed,
 * power, temperature, mileage and battery; the speed warning opening above its limit and closing
 * below a lower one; and the disconnect dialog clearing the current device info. A second test
 * feeds GPS fixes until the location line gives up on an address, then checks that the fix still
 * reached the shared Constants. The first report is only sent once the dashboard's start-up sweep
 * is over.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;

import com.galvivo.eb01.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DashboardTest extends AppTest {

	@Test
	public void showsCarDataWarnsAboveTheLimitAndDisconnects() {
		device.setRotateSpeed(14);
		device.setBatteryLevel(75);
		device.setTemperature(31);
		device.setTotalMileage(12345);
		connect();
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		View home = main.findViewById(R.id.content_frame);
		idle(3300); // the first dashboard of the process plays its start-up sweep
		// Sent only after the sweep, so the figures asserted below are the report's and not the
		// sweep's.
		device.sendReport();
		waitFor(() -> "26".equals(text(home, R.id.text_speed_main)));
		// 14 counts a sample on a 10" wheel: 26.81 km/h, 67 % of 40 km/h
		assertEquals(".81", text(home, R.id.text_speed_main_dot));
		assertEquals("234", text(home, R.id.text_export_power));
		assertEquals("98", text(home, R.id.text_circle_rate));
		assertEquals("31.0", text(home, R.id.text_temperature));
		// A total of 12345 shows as 12.3, the total in thousands to one decimal.
		assertEquals("12.3", text(home, R.id.txt_whole_mile));
		assertEquals("75%", text(home, R.id.text_battery_percent));
		// Integer arithmetic: a 400 px background at 75 % gives a 300 px bar.
		assertEquals(home.findViewById(R.id.progress_battery_bg).getWidth() * 3 / 4,
				home.findViewById(R.id.progress_battery).getLayoutParams().width);

		// the alarm opens the speed warning at 25 km/h and closes it at 20 or when the link is lost
		View warning = main.findViewById(R.id.move_view_bg);
		// With the alarm on, 26.81 km/h is past the 25 km/h opening point, so the next report
		// opens the warning.
		home.findViewById(R.id.btn_alarm).performClick();
		device.sendReport();
		waitFor(() -> warning.getAlpha() == 1);
		// further readings over the limit leave the open warning as it is
		Animation slideIn = main.findViewById(R.id.warn_speed).getAnimation();
		device.sendReport();
		idle(300);
		// The same Animation object means no new slide-in was started for the second reading.
		assertSame(slideIn, main.findViewById(R.id.warn_speed).getAnimation());
		device.setRotateSpeed(10); // 19.2 km/h
		device.sendReport();
		// 19.2 km/h is below the 20 km/h closing point; the next reading of 26.81 then opens it
		// again, so a closed warning is armed once more.
		waitFor(() -> warning.getAlpha() == 0);
		device.setRotateSpeed(14);
		device.sendReport();
		waitFor(() -> warning.getAlpha() == 1);

		// While connected, this button asks to disconnect instead of opening the device list.
		home.findViewById(R.id.btn_connection).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Disconnect from EB01?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work, so the label and the cleared device info can be read at once.
		idle(0);
		assertEquals("Disconnected", text(home, R.id.btn_connection));
		assertNull(MainApplication.getInstance().getCurrentDeviceInfo());
		waitFor(() -> !device.isConnected());
		waitFor(() -> warning.getAlpha() == 0);
		idle(1100); // every warning timer sees the lost link and stops
	}

	@Test
	public void locationLineShowsTheClientsAddress() {
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		View home = main.findViewById(R.id.content_frame);
		assertEquals("Locating…", text(home, R.id.text_location));
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Fixes are simulated only once the screen has asked for GPS updates; earlier ones would
		// reach no listener.
		waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.2868);
		fix.setLongitude(103.8545);
		fix.setAccuracy(5);
		// At most 15 fixes, one second apart, each stamped with the current wall and elapsed times
		// so each one is fresh; the loop stops as soon as the line turns empty.
		for (int i = 0; i < 15 && !text(home, R.id.text_location).isEmpty(); i++) {
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations).simulateLocation(fix);
			idle(1000);
		}
		// offline the client finds no address, and the line shows just that
		assertEquals("", text(home, R.id.text_location));
		// The longitude lands in Constants even though no address was found, and the guide screen
		// reads it from there.
		assertEquals(103.8545, Constants.localLongitude, 1e-6);
	}
}
