package com.galvivo.eb01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvivo.eb01.device.StandInDevice;
import com.renretro.coswheelcar.AppTest;
import com.renretro.coswheelcar.R;
import com.renretro.coswheelcar.StartApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceToolTest extends AppTest {
	/** Starts the tool from its launcher entry; it lists the stand-in device, which StartApp installed anew. */
	private DeviceActivity startTool() throws Exception {
		Activity tool = StartApp.start("com.galvivo.eb01.");
		device = StandInDevice.current();
		return (DeviceActivity) tool;
	}

	/** Taps the first listed device and returns the control screen the tool opens once the info is read. */
	private static DeviceControlActivity tapFirst(DeviceActivity tool) {
		ListView rows = tool.findViewById(R.id.lv_device);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		waitFor(() -> shadowOf(tool).peekNextStartedActivity() != null);
		DeviceControlActivity control = next(tool, DeviceControlActivity.class).get();
		assertNull("opened once", shadowOf(tool).getNextStartedActivity());
		return control;
	}

	/** Clicks the view and waits for the reply's toast. */
	private static void press(Activity screen, int id) {
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void toolConnectsAndShowsTheDeviceState() throws Exception {
		DeviceActivity tool = startTool();
		device.setHealth(1, 0, 1, 1);
		device.setBatteryLevel(64);
		device.setRotateSpeed(42.5f);
		device.setTotalMileage(12345);
		device.setTemperature(31);
		DeviceControlActivity control = tapFirst(tool);
		waitFor(() -> text(control, R.id.tv_battery_level).equals("64"));
		assertEquals("EB01", text(control, R.id.et_device_name));
		// the health labels (their text stays as written): the faulty motor reads unlike the good parts
		assertEquals(text(control, R.id.tv_battery_state), text(control, R.id.tv_circuit_state));
		assertNotEquals(text(control, R.id.tv_battery_state), text(control, R.id.tv_engine_state));
		// 42 counts a sample on the 0.2 m wheel of this firmware, as the app's other screens convert them
		assertEquals("63.3km/h", text(control, R.id.tv_speed));
		assertEquals("12345km", text(control, R.id.tv_total_mileage));
		assertEquals("31C", text(control, R.id.tv_temperature));
		assertEquals("1", text(control, R.id.et_front_light));
		assertEquals("1", text(control, R.id.et_gare));
		assertTrue(((ToggleButton) control.findViewById(R.id.tb_smart_light)).isChecked());
		assertFalse(((ToggleButton) control.findViewById(R.id.tb_back_light)).isChecked());
	}

	@Test
	public void controlScreenSetsTheDevice() throws Exception {
		DeviceControlActivity control = tapFirst(startTool());
		waitFor(() -> text(control, R.id.tv_battery_level).equals("80"));
		TextView name = control.findViewById(R.id.et_device_name);
		name.setText("  ");
		control.findViewById(R.id.btn_device_name).performClick();
		idle(300);
		assertEquals(0, ShadowToast.shownToastCount());
		name.setText("Rider One");
		press(control, R.id.btn_device_name);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Rider One", device.getName());
		assertEquals("Rider One", control.getCurrentDeviceInfo().getDeviceName());

		device.setClockOffset(-400L * 24 * 3600 * 1000);
		control.findViewById(R.id.btn_set_time).performClick();
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		waitFor(() -> device.getClock().startsWith(today));

		// a number too long for the field's int sends nothing, as an empty field
		int toasts = ShadowToast.shownToastCount();
		((TextView) control.findViewById(R.id.et_front_light)).setText("99999999999");
		control.findViewById(R.id.btn_front_light).performClick();
		idle(300);
		assertEquals(toasts, ShadowToast.shownToastCount());
		((TextView) control.findViewById(R.id.et_front_light)).setText("3");
		press(control, R.id.btn_front_light);
		assertEquals(3, device.getFrontLight());
		press(control, R.id.tb_back_light);
		assertEquals(1, device.getBackLight());
		press(control, R.id.tb_smart_light);
		assertEquals(0, device.getSmartLight());
		((TextView) control.findViewById(R.id.et_gare)).setText("2");
		press(control, R.id.btn_gear);
		assertEquals(2, device.getGear());
		assertEquals("3", text(control, R.id.et_front_light));
		String done = ShadowToast.getTextOfLatestToast();

		// gear 9 is refused by the device: the screen shows the stored gear again and says so
		((TextView) control.findViewById(R.id.et_gare)).setText("9");
		press(control, R.id.btn_gear);
		assertEquals(2, device.getGear());
		assertEquals("2", text(control, R.id.et_gare));
		assertNotEquals(done, ShadowToast.getTextOfLatestToast());
	}
}
