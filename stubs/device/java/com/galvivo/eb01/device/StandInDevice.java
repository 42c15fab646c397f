/*
 * Stand-in of the EB01 BLE controller, for tests and the start harness: a peripheral on
 * Robolectric's Bluetooth shadows that advertises the SMARGIC scan record, serves the fff0/fff1
 * characteristic and speaks the app's protocol (ContentUtils' framing and substitution table,
 * the 41-slot "through" frames of the firmware update), answering from its own state.
 */
package com.galvivo.eb01.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.eb01.ble.ContentUtils;
import com.renretro.coswheelcar.CWUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInDevice {
	public static final String DEFAULT_ADDRESS = "C8:FD:19:4A:3B:01";
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final byte[] FILTER = { 0x08, 0x16, 'S', 'M', 'A', 'R', 'G', 'I', 'C' };
	private static final String BOOT_VERSION = "FW_A1_BOOT";
	/** Fields after the command code in each request, by command (0 test .. 7 wheel size). */
	private static final int[] ARGUMENTS = { 0, 0, 0, 1, 4, 1, 1, 1 };
	private static StandInDevice current;

	/** The device's radio: every notification and connection event comes from this one thread. */
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EB01 radio");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private volatile boolean inRange;
	private volatile boolean advertPending;
	private volatile Link link;

	private String name = "EB01";
	private int rssi = -60;
	private long clockOffset;
	private int front = 1, back = 0, smart = 1, gear = 1;
	private int battery = 80, charging = 0, temperature = 25, mileage = 0, heartRate = 0;
	private float rotateSpeed = 0;
	private int batteryState = 1, engineState = 1, circuitState = 1, driverState = 1;
	private int wheelSize = 10;
	private String firmware = "FW_A1_V1.2_X1.5";
	private boolean updateFlag, bootloader, erased, successFlag, ended, restartPending;
	private byte[] flash;
	private int restarts;

	private StandInDevice(Context context, String address) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
		radio.scheduleWithFixedDelay(() -> {
			if (inRange && !advertPending) {
				advertPending = true;
				main.post(() -> {
					advertPending = false;
					advertise();
				});
			}
		}, 0, 500, TimeUnit.MILLISECONDS);
	}

	/** Registers the device with the shadow adapter, in range; replaces a device installed before. */
	public static StandInDevice install(Context context) {
		return install(context, DEFAULT_ADDRESS);
	}

	public static synchronized StandInDevice install(Context context, String address) {
		if (current != null) {
			current.remove();
		}
		current = new StandInDevice(context, address);
		current.inRange();
		return current;
	}

	/** The device installed last (the start harness installs its own). */
	public static synchronized StandInDevice current() {
		return current;
	}

	/** Advertises (scans find it) and accepts connections, also one the app has been waiting on. */
	public void inRange() {
		inRange = true;
		Link l = link;
		if (l != null) {
			post(() -> connect(l), 50);
		}
	}

	public void outOfRange() {
		inRange = false;
		dropLink();
	}

	/** Switches the device off for good: no more scans, events or replies. */
	public void remove() {
		inRange = false;
		radio.shutdownNow();
	}

	/** Hands the scan record to every LeScanCallback registered with the adapter (main thread). */
	public void advertise() {
		if (!inRange) {
			return;
		}
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, scanRecord());
		}
	}

	/** Sends an unsolicited report (command index 99) with the current state. */
	public void sendReport() {
		post(() -> {
			String frame;
			synchronized (this) {
				frame = frame(99, ContentUtils.COMMAND_GET_DEVICE_STATE, 0, state());
			}
			notify(link, frame);
		}, 0);
	}

	/** The link breaks as when the car goes out of reach or restarts; the app may reconnect. */
	public void dropLink() {
		post(this::drop, 0);
	}

	/** The link refuses the app's writes (as a busy Android stack does, with no write callback), or takes them again. */
	public void refuseWrites(boolean refuse) {
		shadowOf(link.gatt).setWriteCharacteristicResult(refuse ? 1 : 0);
	}

	public boolean isConnected() {
		Link l = link;
		return l != null && l.up;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public synchronized void setBatteryLevel(int level) { battery = level; }
	public synchronized void setCharging(boolean on) { charging = on ? 1 : 0; }
	public synchronized void setRotateSpeed(float speed) { rotateSpeed = speed; }
	public synchronized void setTemperature(int degrees) { temperature = degrees; }
	public synchronized void setTotalMileage(int metres) { mileage = metres; }
	public synchronized void setHeartRate(int rate) { heartRate = rate; }
	public synchronized void setFirmwareVersion(String version) { firmware = version; }
	public synchronized void setWheelSize(int inches) { wheelSize = inches; }
	public synchronized void setClockOffset(long millis) { clockOffset = millis; }

	/** Health of battery, engine, circuit and driver: 1 good, 0 faulty. */
	public synchronized void setHealth(int battery, int engine, int circuit, int driver) {
		batteryState = battery;
		engineState = engine;
		circuitState = circuit;
		driverState = driver;
	}

	public synchronized String getName() { return name; }
	public synchronized String getClock() { return clock(); }
	public synchronized int getFrontLight() { return front; }
	public synchronized int getBackLight() { return back; }
	public synchronized int getSmartLight() { return smart; }
	public synchronized int getGear() { return gear; }
	public synchronized int getWheelSize() { return wheelSize; }
	public synchronized String getFirmwareVersion() { return bootloader ? BOOT_VERSION : firmware; }
	public synchronized boolean isInBootloader() { return bootloader; }
	public synchronized int getRestarts() { return restarts; }

	/** The image written by the last update (its declared size), or null. */
	public synchronized byte[] getFlash() { return flash == null ? null : flash.clone(); }

	private void onNewGatt(BluetoothGatt gatt) {
		Link l = new Link(gatt);
		link = l;
		post(() -> connect(l), 50);
	}

	private void connect(Link l) {
		if (inRange && l == link && !l.up && !shadowOf(l.gatt).isClosed()) {
			shadowOf(l.gatt).notifyConnection(device.getAddress());
		}
	}

	private void post(Runnable task, long delayMillis) {
		try {
			radio.schedule(() -> {
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}, delayMillis, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// removed: the device is off
		}
	}

	private byte[] scanRecord() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(new byte[] { 0x02, 0x01, 0x06 }, 0, 3);
		record.write(FILTER, 0, FILTER.length);
		byte[] local = Arrays.copyOf(getName().getBytes(), Math.min(getName().getBytes().length, 29));
		record.write(local.length + 1);
		record.write(0x09);
		record.write(local, 0, local.length);
		return Arrays.copyOf(record.toByteArray(), 62);
	}

	/** Collects written chunks up to the end byte, then answers the frame. */
	private void receive(Link l, byte[] chunk) {
		for (byte b : chunk) {
			char c = (char) (b & 0xff);
			if (c == ContentUtils.TRANSMISSION_HEAD.charAt(0)) {
				l.frame.setLength(0);
			}
			l.frame.append(c);
			if (c == ContentUtils.TRANSMISSION_END.charAt(0)) {
				String request = l.frame.toString();
				l.frame.setLength(0);
				String reply = null;
				if (request.startsWith(ContentUtils.TRANSMISSION_HEAD)) {
					synchronized (this) {
						reply = answer(request);
					}
				}
				if (reply != null) {
					notify(l, reply);
				}
				if (restartPending) {
					restartPending = false;
					post(this::restart, 100);
				}
			}
		}
	}

	/** Sends a frame in 20-byte notifications, as the car's BLE module does. */
	private void notify(Link l, String frame) {
		if (l == null || !l.up || l != link || shadowOf(l.gatt).isClosed()) {
			return;
		}
		byte[] data = new byte[frame.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) frame.charAt(i);
		}
		for (int i = 0; i < data.length; i += 20) {
			byte[] chunk = Arrays.copyOfRange(data, i, Math.min(i + 20, data.length));
			l.notifier.setValue(chunk);
			l.app.onCharacteristicChanged(l.gatt, l.notifier, chunk);
		}
	}

	/** Decodes a request frame (head, coded text, #offset#checksum, end); null when it is damaged. */
	private String answer(String request) {
		String body = request.substring(0, request.length() - 1);
		int cut = body.lastIndexOf('#');
		int mid = body.lastIndexOf('#', cut - 1);
		int[] table = ContentUtils.getPasswordData();
		int length = table.length - 2;
		try {
			if (mid < 1 || Integer.parseInt(body.substring(cut + 1), 16) != CWUtils.getCheckNum(body.substring(0, cut + 1))) {
				return null;
			}
			int offset = Integer.parseInt(body.substring(mid + 1, cut));
			StringBuilder text = new StringBuilder();
			for (int i = 1; i < mid; i++) {
				int j = 0;
				while (j < length && table[j] != (body.charAt(i) & 0xff)) {
					j++;
				}
				if (j == length) {
					return null;
				}
				text.append((char) (((j - offset) % length + length) % length));
			}
			String[] in = text.toString().split("#", -1);
			if (in.length < 3 || !in[0].equals(ContentUtils.TRANSMISSION_HEAD_DECOLLATOR)) {
				return null;
			}
			int index = Integer.parseInt(in[1]), command = Integer.parseInt(in[2]);
			List<String> out = new ArrayList<>();
			int result = execute(command, in, out);
			return frame(index, command, result, result == 0 ? out : new ArrayList<String>());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Runs one command on the device's state; returns the result code, reply fields in out. */
	private int execute(int command, String[] in, List<String> out) {
		if (command < 0 || command >= ARGUMENTS.length) {
			return ContentUtils.RESPONSE_RESULT_CODE_TYPE_ERROR;
		}
		if (in.length - 3 != ARGUMENTS[command]) {
			return ContentUtils.RESPONSE_RESULT_CODE_FORMAT_ERROR;
		}
		try {
			switch (command) {
				case ContentUtils.COMMAND_GET_DEVICE_INFO:
					out.addAll(Arrays.asList(URLEncoder.encode(name, "UTF-8"), clock(), "" + batteryState,
							"" + engineState, "" + circuitState, "" + driverState, getFirmwareVersion(), "" + wheelSize));
					break;
				case ContentUtils.COMMAND_GET_DEVICE_STATE:
					out.addAll(state());
					break;
				case ContentUtils.COMMAND_SET_DEVICE_TIME:
					SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
					format.setLenient(false);
					if (!in[3].matches("\\d{12}")) {
						return ContentUtils.RESPONSE_RESULT_CODE_FORMAT_ERROR;
					}
					clockOffset = format.parse(in[3]).getTime() - System.currentTimeMillis();
					out.add(clock());
					break;
				case ContentUtils.COMMAND_SET_DEVICE_STATE:
					int f = Integer.parseInt(in[3]), b = Integer.parseInt(in[4]);
					int s = Integer.parseInt(in[5]), g = Integer.parseInt(in[6]);
					if (f < 0 || f > 3 || b < 0 || b > 1 || s < 0 || s > 1 || g < 1 || g > 3) {
						return ContentUtils.RESPONSE_RESULT_CODE_ILLEGAL_CONTENT;
					}
					front = f;
					back = b;
					smart = s;
					gear = g;
					out.addAll(Arrays.asList("" + front, "" + back, "" + smart, "" + gear, "" + battery));
					break;
				case ContentUtils.COMMAND_SET_DEVICE_NAME:
					if (in[3].trim().isEmpty() || in[3].length() > 16) {
						return ContentUtils.RESPONSE_RESULT_CODE_ILLEGAL_CONTENT;
					}
					name = in[3];
					shadowOf(device).setName(name);
					out.add(URLEncoder.encode(name, "UTF-8"));
					break;
				case ContentUtils.COMMAND_THROUGH:
					if (!in[3].matches("[0-9a-fA-F]{82}")) {
						return ContentUtils.RESPONSE_RESULT_CODE_FORMAT_ERROR;
					}
					out.add(through(in[3]));
					break;
				case ContentUtils.COMMAND_SET_WHEEL_SIZE:
					int inches = Integer.parseInt(in[3]);
					if (inches < 1 || inches > 99) {
						return ContentUtils.RESPONSE_RESULT_CODE_ILLEGAL_CONTENT;
					}
					wheelSize = inches;
					out.add("" + wheelSize);
					break;
			}
			return ContentUtils.RESPONSE_RESULT_CODE_SUCCESS;
		} catch (NumberFormatException e) {
			return ContentUtils.RESPONSE_RESULT_CODE_TYPE_ERROR;
		} catch (ParseException | UnsupportedEncodingException e) {
			return ContentUtils.RESPONSE_RESULT_CODE_FORMAT_ERROR;
		}
	}

	private List<String> state() {
		return Arrays.asList("" + battery, "" + charging, "" + gear, "" + rotateSpeed, "" + front, "" + back,
				"" + smart, "" + temperature, "" + mileage, "" + heartRate);
	}

	private String clock() {
		return new SimpleDateFormat("yyMMddHHmmss").format(System.currentTimeMillis() + clockOffset);
	}

	/**
	 * Runs one firmware-update frame (slot 0 0x02, slot 1 opcode, slots 4..7 a little-endian value,
	 * 8..39 data, 40 check) and answers in the same frame: slot 2 the execution result
	 * (UpdateFirmWare.CmdResult order), slots 4..7 the request's value (the address just written).
	 */
	private String through(String hex) {
		int[] in = new int[41];
		for (int i = 0; i < 41; i++) {
			in[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		int[] out = new int[41];
		System.arraycopy(in, 0, out, 0, 2);
		System.arraycopy(in, 4, out, 4, 4);
		int check = in[40];
		in[40] = 0;
		int value = in[4] | in[5] << 8 | in[6] << 16 | in[7] << 24;
		out[2] = in[0] != 0x02 || CWUtils.getCheckNum(in) != check ? 1 : flashCommand(in[1], value, in, out);
		out[40] = CWUtils.getCheckNum(out);
		StringBuilder reply = new StringBuilder();
		for (int b : out) {
			reply.append(String.format("%02x", b));
		}
		return reply.toString();
	}

	/** Result: 0 done, 2 not supported, 3 failed (e.g. out of order or out of range). */
	private int flashCommand(int opcode, int value, int[] in, int[] out) {
		switch (opcode) {
			case 0x00:
				return 0;
			case 0x01:
				if (!bootloader || !erased || value < 0 || value > 0x100000) {
					return 3;
				}
				flash = new byte[value];
				successFlag = false;
				ended = false;
				return 0;
			case 0x02:
			case 0x06:
				if (flash == null || value < 0 || value >= flash.length) {
					return 3;
				}
				for (int k = 0; k < 32 && value + k < flash.length; k++) {
					if (opcode == 0x02) {
						flash[value + k] = (byte) in[8 + k];
					} else {
						out[8 + k] = flash[value + k] & 0xff;
					}
				}
				return 0;
			case 0x03:
				ended = flash != null;
				return ended ? 0 : 3;
			case 0x04:
				successFlag = flash != null;
				return successFlag ? 0 : 3;
			case 0x05:
				restartPending = true;
				return 0;
			case 0x07:
				if (!bootloader) {
					return 3;
				}
				erased = true;
				flash = null;
				return 0;
			case 0x08:
				updateFlag = true;
				return 0;
			default:
				return 2;
		}
	}

	/** Reboots: into the bootloader when update mode was asked, back to the firmware once an update is done. */
	private void restart() {
		synchronized (this) {
			restarts++;
			if (bootloader && successFlag && ended) {
				bootloader = false;
				updateFlag = false;
				erased = false;
			} else if (updateFlag) {
				bootloader = true;
			}
		}
		drop();
	}

	private void drop() {
		Link l = link;
		if (l != null && l.up) {
			shadowOf(l.gatt).notifyDisconnection(device.getAddress());
		}
	}

	/** A reply frame as the device sends it: index, command, result code and fields, table-coded. */
	public synchronized String frame(int index, int command, int result, List<String> fields) {
		StringBuilder text = new StringBuilder(ContentUtils.TRANSMISSION_HEAD_DECOLLATOR);
		text.append('#').append(index).append('#').append(Integer.toHexString(0xff - command)).append('#').append(result);
		for (String field : fields) {
			text.append('#').append(field);
		}
		int[] table = ContentUtils.getPasswordData();
		int length = table.length - 2;
		int offset = random.nextInt(length);
		StringBuilder frame = new StringBuilder(ContentUtils.TRANSMISSION_HEAD);
		for (int i = 0; i < text.length(); i++) {
			frame.append((char) table[((text.charAt(i) & 0xff) + offset) % length]);
		}
		frame.append('#').append(offset).append('#');
		frame.append(String.format("%02x", CWUtils.getCheckNum(frame.toString())));
		return frame.append(ContentUtils.TRANSMISSION_END).toString();
	}

	/** One GATT connection: wraps the app's callback, sees every written chunk and drives events. */
	private final class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notifier = characteristic();
		final StringBuilder frame = new StringBuilder();
		boolean up;

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			app = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(this);
			BluetoothGattCharacteristic served = characteristic();
			shadowOf(gatt).addDiscoverableService(served.getService());
			shadowOf(gatt).allowCharacteristicNotification(served);
		}

		private BluetoothGattCharacteristic characteristic() {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(c);
			return c;
		}

		/** Events go out on the radio thread, once per change; a closed gatt (as on Android) gets none. */
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			post(() -> {
				boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
				if (connected != up) {
					up = connected;
					frame.setLength(0);
					if (!shadowOf(gatt).isClosed()) {
						app.onConnectionStateChange(g, status, newState);
					}
				}
			}, newState == BluetoothProfile.STATE_CONNECTED ? 0 : 30); // a link takes a moment to close
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			post(() -> {
				// as on Android, discovery on a link that is not up yet finds nothing
				if (up && !shadowOf(gatt).isClosed()) {
					app.onServicesDiscovered(g, status);
				}
			}, 0);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] chunk = c.getValue().clone();
			post(() -> {
				// the module's link takes at most 20 bytes a write (default ATT MTU); longer ones are lost
				if (up && chunk.length <= 20) {
					receive(this, chunk);
				}
			}, 0);
			app.onCharacteristicWrite(g, c, status);
		}
	}
}
