/*
 * Declares the service contract used by the UI: setup with a context and optional UUIDs, scan and
 * connect control, one scan listener plus any number of service listeners, and device commands
 * that each return a boolean. It also inherits the BLE manager callbacks, so one implementation
 * both issues commands and receives link and data events.
 */
package com.galvivo.eb01.ble.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.galvivo.eb01.ble.IBleManagerListener;
import com.galvivo.eb01.ble.bean.DeviceInfo;

public interface IBleService extends IBleManagerListener {
	public void initBleKey(Context context);

	public void initBleKey(Context context, String serviceUUIDKey, String characteristicUUIDKey);

	public IBleScanListener getBleScanListener();

	/**
	 * 注意这里仅仅只能有一個监听者,如果需要多个监听者,应该修改回调方式.
	 */
	public void setBleScanListener(IBleScanListener bleScanListener);

	public void registeBleServiceListener(IBleServiceListener listener);
	public void unRegisteBleServiceListener(IBleServiceListener listener);

	public int getBleState();
	/**
	 * 获取蓝牙適配器
	 */
	public BluetoothAdapter getBleAdapter();

	// 扫描周围的BLE设备
	// boolean: 是否为首次扫描
	public void startScan(BluetoothAdapter adapter, int scanPeriod, boolean isFirst);

	//停止搜索
	public void stopScan();

	// 连接设备
	public void connectDevice(DeviceInfo deviceInfo);

	// 获取设备信息
	public boolean getDeviceInfo(DeviceInfo deviceInfo);

	// 获取设备状态
	public boolean getDeviceState(DeviceInfo deviceInfo);

	//设置设备时间
	public boolean setDeviceTime(DeviceInfo deviceInfo, String deviceTime);

	//	设置设备名称
	public boolean setDeviceName(DeviceInfo deviceInfo, String deviceName);

	public boolean setFrontLightState(DeviceInfo deviceInfo, int frontLightState);

	public boolean setBackLightState(DeviceInfo deviceInfo, int backLightState);

	public boolean setSmartLightState(DeviceInfo deviceInfo, int smartLightState);

	public boolean setGearState(DeviceInfo deviceInfo, int gearState);

	/**
	 * lightMode selects 0 for auto, 1 for off or 2 for on.
	 */
	public boolean setLightMode(DeviceInfo deviceInfo, int lightMode);

	public boolean setThrough(DeviceInfo deviceInfo, String through);

	//设置轮胎的大小
	public boolean setWheelSize(DeviceInfo deviceInfo, int inches);
}
