/*
 * Tests the BLE service and manager against the device that AppTest installs. Commands go out,
 * replies are decoded and matched by command id, and results reach the stored DeviceInfo, the
 * device's own state and the registered listeners. listen() registers a listener that records link
 * events and decoded replies in two lists, and tests poll those lists or the device through
 * waitFor. Some tests bypass the radio: they decode a built frame directly, or hand a frame to the
 * service's onDataAvailable through answer().
 */
package com.galvivo.eb01.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.BleServiceImpl;
import com.galvivo.eb01.ble.services.IBleService;
import com.galvivo.eb01.ble.services.IBleServiceListener;
import com.galvivo.eb01.ble.services.MessageEntity;
import com.renretro.coswheelcar.AppTest;
import com.renretro.coswheelcar.CWUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleServiceTest extends AppTest {
	/**
	 * Copy-on-write lists let listener callbacks append while waitFor iterates them, whatever
	 * thread the callbacks run on.
	 */
	private final List<DeviceInfo> replies = new CopyOnWriteArrayList<>();
	private final List<String> links = new CopyOnWriteArrayList<>();

	/**
	 * AppTest clears the singleton before each test, so a listener registered here does not
	 * outlive the test that registered it.
	 */
	private IBleService listen() {
		IBleService service = BleServiceImpl.getInstance();
		service.registeBleServiceListener(new IBleServiceListener() {
			public void onConnected() {
				links.add("connected");
			}
			public void onDisconnected() {
				links.add("disconnected");
			}
			public void onDataResponse(DeviceInfo reply) {
				replies.add(reply);
			}
		});
		return service;
	}

	/**
	 * Any recorded reply counts, old or new. For example, waitForReply(6, false) passes once any
	 * refused reply with code 6 has arrived.
	 */
	private void waitForReply(int code, boolean success) {
		waitFor(() -> replies.stream().anyMatch(r -> r.getResponseCode() == code && r.isSuccess() == success));
	}

	/** A firmware-update frame (41 slots, as HomeFragment builds them) with the given opcode. */
	private static String through(int opcode) {
		int[] slots = new int[41];
		slots[0] = 0x02;
		slots[1] = opcode;
		// The checksum covers all 41 slots while slot 40 is still zero.
		slots[40] = CWUtils.getCheckNum(slots);
		StringBuilder hex = new StringBuilder();
		for (int b : slots) {
			// Two lowercase hex digits per slot give 82 characters; through(0x08) begins "0208".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void wheelSizeAndThroughReachTheDeviceAndTheStoredDevice() {
		connect();
		IBleService service = listen();
		DeviceInfo info = MainApplication.getInstance().getCurrentDeviceInfo();
		// 8 is accepted and ends up both on the stored DeviceInfo and on the device.
		service.setWheelSize(info, 8);
		waitFor(() -> info.getWheelSize() == 8);
		assertEquals(8, device.getWheelSize());
		// 0 is refused with a failed reply of code 7, and the stored size stays 8.
		service.setWheelSize(info, 0);
		waitForReply(7, false);
		assertEquals(8, info.getWheelSize());

		// enter update mode: a frame of about 100 bytes, written in 20-byte chunks; slot 2 of the answer is the result
		String enter = through(0x08);
		service.setThrough(info, enter);
		waitFor(() -> info.getThroughInfo() != null);
		// The answer's first two slots echo the frame's "0208", and slot 2 is "00", so the answer
		// begins "020800".
		assertEquals(enter.substring(0, 4) + "00", info.getThroughInfo().substring(0, 6));
		waitForReply(6, true);
		// a frame the device cannot read is refused; the refusal reaches the listeners, the stored answer stays
		String stored = info.getThroughInfo();
		// Only two slots and no checksum, so the device cannot read it.
		service.setThrough(info, "0208");
		waitForReply(6, false);
		assertEquals(stored, info.getThroughInfo());
	}

	@Test
	public void framesOfEveryLengthAroundOneChunkArrive() {
		connect();
		IBleService service = listen();
		DeviceInfo info = MainApplication.getInstance().getCurrentDeviceInfo();
		// names of 1 to 16 letters make frames of about 16 to 38 bytes: one chunk, or two with every tail length
		String name = "";
		for (int i = 1; i <= 16; i++) {
			// The assignment gives name and next the same value. Since i starts at 1 the names run
			// "b", "bc", "bcd" up to "bcdefghijklmnopq".
			String next = name += (char) ('a' + i);
			service.setDeviceName(info, next);
			// Each name is waited for before the next is sent, so frames never overlap.
			waitFor(() -> device.getName().equals(next));
		}
	}

	@Test
	public void aReplyIsDecodedOnlyWithItsChecksum() {
		// Ten state fields in the order the decoder reads them: battery is at position 0, charge
		// state at 1, speed at 3 and mileage at 8.
		List<String> state = Arrays.asList("64", "1", "3", "42.5", "2", "1", "0", "31", "12345", "0");
		String frame = device.frame(17, ContentUtils.COMMAND_GET_DEVICE_STATE, 0, state);
		DeviceInfo reply = ContentUtils.decodeResponse(frame);
		assertEquals(17, reply.getCmdIndex());
		// 2 is the response code of the state command.
		assertEquals(2, reply.getResponseCode());
		assertEquals(64, reply.getBatteryLevel());
		assertEquals(1, reply.getChargeState());
		assertEquals(42.5f, reply.getRotateSpeed(), 0.001f);
		assertEquals(12345, reply.getTotalMileage());

		// The checksum is the hex after the last '#', before the frame's final character, the
		// newline.
		int cut = frame.lastIndexOf('#') + 1;
		int check = Integer.parseInt(frame.substring(cut, frame.length() - 1), 16);
		// Only the checksum changes: "3a" becomes "3b", and "ff" wraps to "00".
		String damaged = frame.substring(0, cut) + String.format("%02x", (check + 1) % 256) + "\n";
		reply = ContentUtils.decodeResponse(damaged);
		// A frame with a bad checksum decodes to a zero code and zero fields instead of throwing.
		assertEquals(0, reply.getResponseCode());
		assertEquals(0, reply.getBatteryLevel());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void repliesAreMatchedByIdAndStaleOnesDropped() throws Exception {
		BleServiceImpl service = (BleServiceImpl) listen();
		// No connect() here: nothing goes over the radio, and replies arrive only through
		// answer().
		DeviceInfo info = new DeviceInfo(true);
		info.setMacAddress(device.getDevice().getAddress());
		MainApplication.getInstance().addDeviceInfo(info);
		service.getDeviceState(info);
		// The test treats the id a reply carries as the command index modulo 99.
		int id = ContentUtils.getCmdIndex() % 99;

		// A neighbouring id, wrapping at 99 (id 98 gives 0), changes nothing and reaches no
		// listener.
		answer(service, (id + 1) % 99, "50");
		assertEquals(0, info.getBatteryLevel());
		assertTrue(replies.isEmpty());
		answer(service, id, "64");
		assertEquals(64, info.getBatteryLevel());
		assertEquals(1, replies.size());

		service.getDeviceState(info);
		// Reflection reaches the service's private list of sent commands still awaiting an answer;
		// the field name must match.
		Field pending = BleServiceImpl.class.getDeclaredField("sendMessageEntities");
		pending.setAccessible(true);
		for (MessageEntity sent : (List<MessageEntity>) pending.get(service)) {
			// Ages every pending command by 10001 ms.
			sent.sendTime -= 10001;
		}
		// The id matches the newest command, yet the reply changes neither the battery nor the
		// reply list.
		answer(service, ContentUtils.getCmdIndex() % 99, "30");
		assertEquals(64, info.getBatteryLevel());
		assertEquals(1, replies.size());
	}

	@Test
	public void aRefusedWriteLeavesTheWriterFreeAndTheNextCommandGoesThrough() throws Exception {
		connect();
		IBleService service = listen();
		DeviceInfo info = MainApplication.getInstance().getCurrentDeviceInfo();
		// From here the device refuses every write.
		device.refuseWrites(true);
		// a "through" frame of about 100 bytes goes out in chunks; each one is refused
		Thread writer = new Thread(() -> service.setThrough(info, through(0x08)));
		writer.setDaemon(true);
		writer.start();
		writer.join(3000);
		assertFalse("the writer hangs", writer.isAlive());
		device.refuseWrites(false);
		// The same frame, sent on the test thread once writes are accepted, must get a successful
		// reply, showing the writer was left free.
		service.setThrough(info, through(0x08));
		waitForReply(6, true);
	}

	@Test
	public void aDroppedLinkIsOpenedAgainByTheNextWrite() {
		List<String> events = new CopyOnWriteArrayList<>();
		// A manager of its own, apart from the service's, whose listener records only discovery
		// and loss.
		BleManager manager = new BleManager();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setManagerListener(new IBleManagerListener() {
			public void onConnected() {}
			public void onServiceDiscovered() {
				events.add("found");
			}
			public void onDisconnected(String address) {
				events.add("lost");
			}
			public void onDataAvailable(String address, String text, byte[] bytes) {}
		});
		manager.connect(RuntimeEnvironment.getApplication(), device.getDevice().getAddress());
		waitFor(() -> events.contains("found"));
		device.dropLink();
		waitFor(() -> events.contains("lost"));
		HashMap<String, String> name = new HashMap<>();
		name.put(ContentUtils.PROTOCOLS_DEVICE_NAME, "Again");
		String frame = ContentUtils.encodeContent(ContentUtils.COMMAND_SET_DEVICE_NAME, name);
		// The first write after the loss returns false; the wait that follows shows it sets off a
		// reconnect.
		assertFalse(manager.writeString(frame));
		// Passes once a "found" sits later in the list than the first "lost".
		waitFor(() -> events.lastIndexOf("found") > events.indexOf("lost"));
		// The same frame is sent again after rediscovery and now goes through.
		assertTrue(manager.writeString(frame));
		waitFor(() -> device.getName().equals("Again"));
	}

	@Test
	public void whenNoReconnectCanStartListenersHearTheLinkIsLost() {
		IBleService service = listen();
		// a manager with no adapter cannot start a connection
		DeviceInfo info = new DeviceInfo(true);
		info.setMacAddress(device.getDevice().getAddress());
		MainApplication.getInstance().addDeviceInfo(info);
		// The address is made current so the disconnect concerns the current device.
		MainApplication.getInstance().setCurrentAddress(info.getMacAddress());
		((BleServiceImpl) service).onDisconnected(info.getMacAddress());
		idle(20);
		// Exactly one "disconnected" and no "connected" within 20 ms.
		assertEquals(Arrays.asList("disconnected"), links);
	}

	@Test
	public void aDeviceClosedWithTheOthersCanBeDeleted() {
		connect();
		DeviceInfo info = MainApplication.getInstance().getCurrentDeviceInfo();
		// All devices are closed before the delete.
		MainApplication.getInstance().closeAllDevice();
		MainApplication.getInstance().deleteDeviceInfo(info);
		// Both the lookup by address and the full list must be empty afterwards.
		assertNull(MainApplication.getInstance().getDeviceInfoByAddress(info.getMacAddress()));
		assertTrue(MainApplication.getInstance().getAllDeviceInfos().isEmpty());
	}

	/** Hands a state reply to the service as BleManager does when a frame is complete. */
	private void answer(BleServiceImpl service, int id, String battery) {
		// Only the battery varies between calls; the other nine fields are fixed.
		String frame = device.frame(id, ContentUtils.COMMAND_GET_DEVICE_STATE, 0,
				Arrays.asList(battery, "0", "1", "0.0", "1", "0", "1", "25", "0", "0"));
		// The text and its bytes are both passed, as BleManager hands them on.
		service.onDataAvailable(device.getDevice().getAddress(), frame, frame.getBytes());
		// Lets work posted to the main looper run before the caller asserts.
		idle(20);
	}
}
