/*
 * Keeps the app-wide set of known devices and which one is current. A map from MAC address to
 * DeviceInfo serves lookups, and a list keeps first-seen order; addDeviceInfo and deleteDeviceInfo
 * change both together. The current device is stored only as an address and is resolved through
 * the map on each call, so once a device is deleted, getCurrentDeviceInfo returns null for it.
 * closeAllDevice disconnects and drops every stored BLE manager and clears the current address,
 * but keeps the device records.
 */
package com.galvivo.eb01;

import android.app.Application;

import com.galvivo.eb01.ble.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainApplication extends Application {

    public static MainApplication instance;
    private DeviceInfo currentDeviceInfo;
    /**
     * Holds the same objects as the map's values, in the order first added.
     */
    private ArrayList<DeviceInfo> allArrayList = new ArrayList<DeviceInfo>();
    private HashMap<String, DeviceInfo> deviceInfoHashMap = new HashMap<String, DeviceInfo>();
    /**
     * Null means no current device; getDeviceInfoByAddress then returns null without a map lookup.
     */
    private String currentAddress = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static MainApplication getInstance() {
        if(instance == null)
            instance = new MainApplication();
        return instance;
    }

    public void closeAllDevice() {
        // Entries stay in the map; only their managers are disconnected, closed and set to null,
        // and devices without a manager are skipped.
        Iterator<Map.Entry<String, DeviceInfo>> iter = deviceInfoHashMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DeviceInfo> entry = iter.next();
            DeviceInfo deviceInfo = entry.getValue();
            if(deviceInfo.getBleManager() != null)
            {
                deviceInfo.getBleManager().disconnect();
                deviceInfo.getBleManager().close();
                deviceInfo.setBleManager(null);
            }
        }
        currentAddress = null;
    }

    public DeviceInfo getCurrentDeviceInfo() {
        return getDeviceInfoByAddress(currentAddress);
    }

    public DeviceInfo getDeviceInfoByAddress(String address)
    {
        return address == null ? null : deviceInfoHashMap.get(address);
    }

    public ArrayList<DeviceInfo> getAllDeviceInfos()
    {
        return allArrayList;
    }

    /**
     * Returns true when something changed. A new address is added to both the map and the list.
     * For a known address, the stored object is kept and takes the new RSSI or name; for example,
     * RSSI -60 then -55 stores -55 and returns true. The stored name must be non-null, since
     * equals is called on it.
     */
    public boolean addDeviceInfo(DeviceInfo deviceInfo){
        boolean isNew = false;
        if(!deviceInfoHashMap.containsKey(deviceInfo.getMacAddress()))
        {
            deviceInfoHashMap.put(deviceInfo.getMacAddress(), deviceInfo);
            allArrayList.add(deviceInfo);
            isNew = true;
        }else{
            DeviceInfo dInfo = deviceInfoHashMap.get(deviceInfo.getMacAddress());
            if(dInfo.getRssi() != deviceInfo .getRssi())
            {
                dInfo.setRssi(deviceInfo.getRssi());
                isNew = true;
            }
            if(!dInfo.getDeviceName().equals(deviceInfo.getDeviceName()))
            {
                dInfo.setDeviceName(deviceInfo.getDeviceName());
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Unknown addresses are ignored. The name is copied only when the stored one is null or empty,
     * so an existing name is kept; RSSI, manager, light and gear states are not copied here.
     */
    public void updateDeviceInfo(DeviceInfo deviceInfo){
        if(deviceInfoHashMap.containsKey(deviceInfo.getMacAddress())) {
            DeviceInfo dInfo = deviceInfoHashMap.get(deviceInfo.getMacAddress());
            dInfo.setResponseCode(deviceInfo.getResponseCode());
            dInfo.setResult(deviceInfo.getResult());
            if(dInfo.getDeviceName() == null || dInfo.getDeviceName().length() == 0)
                dInfo.setDeviceName(deviceInfo.getDeviceName());
            dInfo.setGetInfo(deviceInfo.isGetInfo());
            dInfo.setTime(deviceInfo.getTime());
            dInfo.setBatteryState(deviceInfo.getBatteryState());
            dInfo.setEngineState(deviceInfo.getEngineState());
            dInfo.setCircuitState(deviceInfo.getCircuitState());
            dInfo.setDriverState(deviceInfo.getDriverState());
            dInfo.setFirewareVersion(deviceInfo.getFirewareVersion());
            dInfo.setWheelSize(deviceInfo.getWheelSize());
        }
    }

    public void deleteDeviceInfo(DeviceInfo deviceInfo) {
        if(deviceInfoHashMap.containsKey(deviceInfo.getMacAddress())) {
            // The passed object's manager is used, not the stored one's; closeAllDevice may have
            // dropped it already.
            if (deviceInfo.getBleManager() != null) {
                deviceInfo.getBleManager().disconnect();
                deviceInfo.getBleManager().close();
            }
            deviceInfoHashMap.remove(deviceInfo.getMacAddress());
            // Removes the first list entry with a matching address and breaks at once, because
            // continuing a for-each after removing from the same list would throw
            // ConcurrentModificationException.
            for (DeviceInfo dInfo : allArrayList) {
                if(dInfo.getMacAddress().equals(deviceInfo.getMacAddress()))
                {
                    allArrayList.remove(dInfo);
                    break;
                }
            }
        }
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }
}
