/*
 * Drives a connection end to end under Robolectric. The dashboard's button opens the device list,
 * a simulated scan fills it, and a row tap connects, filling the application's current device info
 * and the last-connected address; the resumed dashboard then reads as connected. The second test
 * follows battery reports to the dashboard label and waits for the app to rebuild a dropped link
 * on its own. Both tests lean on the simulated device inherited from AppTest. The first keeps the
 * real lifecycle order: the dashboard stops while the list is in front, and resumes only after the
 * list is destroyed and its result delivered.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.bean.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class ConnectTest extends AppTest {
	@Test
	public void dashboardButtonScansConnectsAndShowsConnected() {
		device.setHealth(1, 0, 1, 1);
		ActivityController<MainSlidingActivity> main = Robolectric.buildActivity(MainSlidingActivity.class).setup();
		Button button = main.get().findViewById(R.id.btn_connection);
		assertEquals(main.get().getString(R.string.disconnected), button.getText().toString());
		button.performClick();
		// The intent is peeked rather than taken, so the same one can be handed back with the
		// list's result when the dashboard returns.
		Intent opened = shadowOf(main.get()).peekNextStartedActivity();
		ActivityController<DeviceListActivity> list = next(main.get(), DeviceListActivity.class);
		main.pause().stop();

		// a lamp nearby advertises without the SMARGIC record: it stays out of the list
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice lamp = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Loops over a copy, so a callback that registers or removes callbacks while handling the
		// scan cannot disturb the iteration.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(lamp, -40, new byte[] { 0x02, 0x01, 0x06, 0x05, 0x09, 'L', 'a', 'm', 'p' });
		}
		ListView rows = list.get().findViewById(R.id.lv_device);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		// Exactly one row, the simulated device's, while the lamp's advertisement left no row at
		// all.
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("EB01", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
		assertEquals(device.getDevice().getAddress(), ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
		assertEquals("-60 dBm", ((TextView) row.findViewById(R.id.tv_device_rssi)).getText().toString());

		shadowOf(rows).performItemClick(0);
		waitFor(() -> list.get().isFinishing());
		DeviceInfo info = MainApplication.getInstance().getCurrentDeviceInfo();
		assertEquals(device.getDevice().getAddress(), info.getMacAddress());
		assertTrue(info.isGetInfo());
		assertEquals("FW_A1_V1.2_X1.5", info.getFirewareVersion());
		assertEquals(0, info.getEngineState());
		assertEquals(10, info.getWheelSize());
		assertEquals(device.getDevice().getAddress(), CWUtils.getLastConnAddress());

		list.pause().stop().destroy();
		// The result is a cancel with no data, so the connected label on resume has to come from
		// the app's connection state, not from the result.
		shadowOf(main.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
		main.restart().start().resume();
		assertEquals(main.get().getString(R.string.connected), button.getText().toString());
	}

	@Test
	public void reportsReachTheDashboardAndADroppedLinkIsReconnected() {
		ActivityController<MainSlidingActivity> main = Robolectric.buildActivity(MainSlidingActivity.class).setup();
		connect();
		TextView battery = main.get().findViewById(R.id.text_battery_percent);
		device.setBatteryLevel(33);
		device.sendReport();
		waitFor(() -> battery.getText().toString().equals("33%"));
		assertEquals(33, MainApplication.getInstance().getCurrentDeviceInfo().getBatteryLevel());

		device.dropLink();
		// First the drop must be seen, then the app must reconnect with no call from the test.
		waitFor(() -> !device.isConnected());
		waitFor(device::isConnected);
		device.setBatteryLevel(50);
		device.sendReport();
		waitFor(() -> battery.getText().toString().equals("50%"));
	}
}
