/*
 * Receives link-up, link-loss and decoded-reply notifications, which the service posts on the main
 * thread.
 */
package com.galvivo.eb01.ble.services;

import com.galvivo.eb01.ble.bean.DeviceInfo;

/**
 * BleService回调，连接， 断开的回调
 */
public interface IBleServiceListener {
    public void onConnected();

    public void onDisconnected();

    public void onDataResponse(DeviceInfo deviceInfo);
}
