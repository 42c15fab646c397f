/*
 * Static Bluetooth helpers: a factory for the GATT callback wrapper, the system Bluetooth adapter,
 * and a status code saying whether BLE can be used on this device.
 */
package com.galvivo.eb01.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BLEUtils {
	public static final int STATUS_BLE_ENABLED = 0;
	public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
	public static final int STATUS_BLE_NOT_AVAILABLE = 2;

	public static BleGattExecutor createExecutor(BleExecutorListener listener) {
		return new BleGattExecutor(listener);
	}

	/**
	 * Null when the system has no Bluetooth.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// With no BluetoothManager service, null is returned instead of throwing.
		return manager == null ? null : manager.getAdapter();
	}

	/**
	 * Checks run in order: no adapter gives 1, then a missing LE feature gives 2, else 0. Whether
	 * Bluetooth is switched on is not looked at.
	 */
	public static int getBleStatus(Context context) {
		if (getBluetoothAdapter(context) == null) {
			return STATUS_BLUETOOTH_NOT_AVAILABLE;
		}
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return STATUS_BLE_NOT_AVAILABLE;
		}
		return STATUS_BLE_ENABLED;
	}
}
