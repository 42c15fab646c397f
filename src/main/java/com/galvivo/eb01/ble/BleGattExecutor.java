/*
 * A BluetoothGattCallback that passes five callbacks on unchanged to one BleExecutorListener:
 * connection state, service discovery, characteristic read, change and write. Android calls these
 * from a Bluetooth binder thread, so the listener runs there, not on the UI thread. Callbacks not
 * overridden here keep the framework's empty behaviour and reach no listener.
 */
package com.galvivo.eb01.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hands each GATT callback on to its listener.
 */
public class BleGattExecutor extends BluetoothGattCallback {
	/**
	 * Must not be null: every forwarded callback calls it directly.
	 */
	private final BleExecutorListener listener;

	public BleGattExecutor(BleExecutorListener listener) {
		this.listener = listener;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		listener.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		listener.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		listener.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		listener.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		listener.onCharacteristicWrite(gatt, characteristic, status);
	}
}
