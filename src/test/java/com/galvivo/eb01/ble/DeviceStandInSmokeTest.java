package com.galvivo.eb01.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.BleServiceImpl;
import com.galvivo.eb01.ble.services.IBleScanListener;
import com.galvivo.eb01.ble.services.IBleService;
import com.galvivo.eb01.ble.services.IBleServiceListener;
import com.galvivo.eb01.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceStandInSmokeTest {
	private StandInDevice device;
	private final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
	private final List<DeviceInfo> replies = new CopyOnWriteArrayList<>();
	private int connects;

	@Before
	public void resetSingletons() {
		// the app's singletons outlive a test in the same class loader
		BleServiceImpl.bleService = null;
		MainApplication.instance = null;
	}

	@After
	public void tearDown() {
		device.remove();
	}

	@Test
	public void scansConnectsAndReadsTheDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		device = StandInDevice.install(app);
		device.setHealth(1, 0, 1, 1);
		device.setBatteryLevel(64);
		device.setRotateSpeed(42.5f);
		device.setTotalMileage(12345);

		IBleService service = BleServiceImpl.getInstance();
		service.initBleKey(app);
		service.setBleScanListener(new IBleScanListener() {
			public void onBleScanStart() {}
			public void onBleScanStop() {}
			public void onBleScanFinish() {}
			public void onScanBle(BluetoothDevice scanned, int rssi) {
				found.add(scanned);
			}
		});
		BluetoothAdapter adapter = service.getBleAdapter();
		adapter.enable();
		service.startScan(adapter, 10000, false);
		waitFor(() -> !found.isEmpty());
		service.stopScan();
		assertEquals(StandInDevice.DEFAULT_ADDRESS, found.get(0).getAddress());

		DeviceInfo info = new DeviceInfo(true);
		info.setMacAddress(found.get(0).getAddress());
		info.setDeviceName(found.get(0).getName());
		info.getBleManager().initialize(app);
		info.getBleManager().setManagerListener(service);
		MainApplication.getInstance().addDeviceInfo(info);
		MainApplication.getInstance().setCurrentAddress(info.getMacAddress());
		service.registeBleServiceListener(new IBleServiceListener() {
			public void onConnected() {
				connects++;
				service.getDeviceInfo(MainApplication.getInstance().getCurrentDeviceInfo());
			}
			public void onDisconnected() {}
			public void onDataResponse(DeviceInfo reply) {
				replies.add(reply);
			}
		});
		service.connectDevice(info);

		DeviceInfo reply = waitForReply(1);
		assertTrue(reply.isSuccess());
		assertEquals("EB01", reply.getDeviceName());
		assertEquals("FW_A1_V1.2_X1.5", reply.getFirewareVersion());
		assertEquals(10, reply.getWheelSize());
		assertEquals(0, reply.getEngineState());
		assertEquals(1, reply.getBatteryState());
		assertEquals(12, reply.getTime().length());
		assertTrue(info.isGetInfo());
		assertEquals(0, info.getEngineState());

		service.getDeviceState(info);
		reply = waitForReply(2);
		assertEquals(64, reply.getBatteryLevel());
		assertEquals(42.5f, reply.getRotateSpeed(), 0.001f);
		assertEquals(12345, reply.getTotalMileage());
		assertEquals(64, info.getBatteryLevel());

		service.setDeviceName(info, "Rider One");
		reply = waitForReply(5);
		assertTrue(reply.isSuccess());
		assertEquals("Rider One", device.getName());

		service.setLightMode(info, 2);
		waitForReply(4);
		assertEquals(1, device.getBackLight());
		assertEquals(1, info.getBackLightState());

		service.setWheelSize(info, 8);
		waitForReply(7);
		assertEquals(8, device.getWheelSize());
		assertEquals(8, info.getWheelSize());

		// enter-update-mode flag, then a restart: the link drops and the app connects again
		service.setThrough(info, frame(0x08));
		reply = waitForReply(6);
		assertEquals(0, reply.getThroughExcuteResult());
		service.setThrough(info, frame(0x05));
		waitForReply(6);
		waitFor(() -> connects == 2 && device.isInBootloader());
		reply = waitForReply(1);
		assertEquals("FW_A1_BOOT", reply.getFirewareVersion());

		device.setBatteryLevel(33);
		device.sendReport();
		reply = waitForReply(2);
		assertEquals(99, reply.getCmdIndex());
		assertEquals(33, info.getBatteryLevel());
	}

	/** A 41-slot through frame with the given opcode, as HomeFragment.MakeCommandStr builds it. */
	private static String frame(int opcode) {
		int[] slots = new int[41];
		slots[0] = 0x02;
		slots[1] = opcode;
		slots[40] = com.renretro.coswheelcar.CWUtils.getCheckNum(slots);
		StringBuilder hex = new StringBuilder();
		for (int b : slots) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private DeviceInfo waitForReply(int code) throws InterruptedException {
		waitFor(() -> replies.stream().anyMatch(r -> r.getResponseCode() == code));
		DeviceInfo reply = replies.stream().filter(r -> r.getResponseCode() == code).findFirst().get();
		replies.clear();
		return reply;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}
