/*
 * Callbacks a BLE manager uses to report connection, discovery, disconnection and received frames.
 */
package com.galvivo.eb01.ble;

/**
 * 蓝牙连接监听器接口
 * 
 *
 */
public interface IBleManagerListener {

    public void onConnected();

    public void onServiceDiscovered();

    public void onDisconnected(String deviceAddress);

    public void onDataAvailable(String deviceAddress, String hexString, byte[] bytes);
}
