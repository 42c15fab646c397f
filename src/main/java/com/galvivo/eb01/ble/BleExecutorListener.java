package com.galvivo.eb01.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 蓝牙连接接口监听器
 * 
 *
 */
public interface BleExecutorListener {
	/**
	 * onServicesDiscovered
	 * 
	 * @param gatt
	 * @param status
	 */
	public void onServicesDiscovered(BluetoothGatt gatt, int status);

	/**
	 * onCharacteristicRead
	 * 
	 * @param gatt
	 * @param characteristic
	 * @param status
	 */
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status);

	/**
	 * onCharacteristicChanged
	 * 
	 * @param gatt
	 * @param characteristic
	 */
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic);

	public void onConnectionStateChange(BluetoothGatt mBluetoothGatt,
			int status, int newState);

	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status);

}
