/*
 * Receives scan start, stop and finish events, and each device the service reports with its signal
 * strength.
 */
package com.galvivo.eb01.ble.services;

import android.bluetooth.BluetoothDevice;

/**
 * BleService回调，设备在扫描的回调
 */
public interface IBleScanListener {
    public void onBleScanStart();   //返回扫描开始

    public void onBleScanStop();

    public void onBleScanFinish();

    public void onScanBle(BluetoothDevice device, int rssi);
}
