/*
 * Lists nearby BLE devices and lets the user pick one. onCreate binds the list to a
 * BleDevicesAdapter, and initBle registers this activity for scan callbacks and starts a scan,
 * enabling Bluetooth first if it is off. Each scan result becomes a DeviceInfo kept in
 * MainApplication, and the list redraws from that shared collection. Tapping a row stops the scan
 * and records the address; the page closes at once if the device info is already loaded. Otherwise
 * it connects, saves the address on connection, and closes on a successful device-info response.
 * Scanning restarts on resume and stops on pause.
 */
package com.renretro.coswheelcar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvivo.eb01.BaseActivity;
import com.galvivo.eb01.BleDevicesAdapter;
import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.BLEUtils;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleScanListener;
import com.galvivo.eb01.ble.services.IBleServiceListener;

/**
 * The BLE device list page.
 */

public class DeviceListActivity extends BaseActivity implements IBleScanListener ,IBleServiceListener {

    /**
     * Passed as the scan period to every startScan call in this class.
     */
    private static final int SCAN_PERIOD = 10000;

    private BleDevicesAdapter leDeviceListAdapter;
    private BluetoothAdapter bluetoothAdapter = null;

    private ListView listView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan_layout);
        //remove action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        listView = (ListView)findViewById(R.id.lv_device);
        leDeviceListAdapter = new BleDevicesAdapter(this);
        listView.setAdapter(leDeviceListAdapter);
        listView.setDividerHeight(1);
        listView.setDivider(getResources().getDrawable(R.drawable.shape_line_drawer));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Scanning stops before the page closes or connects, so no new results arrive
                // while a connection is set up.
                DeviceInfo deviceInfo = leDeviceListAdapter.getDevice(position);
                getBleService().stopScan();
                if (deviceInfo != null) {
                    // Recorded before either branch, so the chosen address is set whether the page
                    // closes now or connects first.
                    MainApplication.getInstance().setCurrentAddress(deviceInfo.getMacAddress());
                    //Close the list if the device info is already loaded.
                    if(deviceInfo.isGetInfo()){
                       finish();
                    }else {
                        getBleService().connectDevice(deviceInfo);
                    }
                }
            }
        });

        initBle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a new scan each time the page returns to the foreground, but only if the adapter
        // is already enabled.
        autoSearch();
        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning whenever the page leaves the foreground; onResume starts it again.
        getBleService().stopScan();
    }

    public void titleMenuClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_search:
                getBleService().startScan(bluetoothAdapter, SCAN_PERIOD,false);
                break;
            default:
                break;
        }
    }

    private void initBle() {
        //Initialize Ble
        getBleService().initBleKey(this);
        getBleService().setBleScanListener(this) ;

        // The state code is only logged. The scan decision below depends on the adapter alone, so
        // a scan is tried whenever an adapter exists.
        int code = getBleService().getBleState();
        bluetoothAdapter = getBleService().getBleAdapter();
        if (code != BLEUtils.STATUS_BLE_ENABLED) {
            if (code == BLEUtils.STATUS_BLE_NOT_AVAILABLE) {
                L.d("BLEUtils.STATUS_BLE_NOT_AVAILABLE");
            } else if (code == BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE) {
                L.d("BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE");
            }
        }
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                getBleService().startScan(bluetoothAdapter,SCAN_PERIOD,false);
            } else {
                // enable() returns before Bluetooth is on. This is the only branch that passes
                // true as the third startScan argument.
                bluetoothAdapter.enable();
                getBleService().startScan(bluetoothAdapter,SCAN_PERIOD,true);
            }
        }

    }

    private void autoSearch() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            getBleService().startScan(bluetoothAdapter,SCAN_PERIOD,false);
        }
    }

    private void refreshDeviceInfoList() {
        // Replaces the adapter's rows with the full device collection held by MainApplication, so
        // the list mirrors that shared collection and keeps none of its own.
        leDeviceListAdapter.setDevices(MainApplication.getInstance().getAllDeviceInfos());
        leDeviceListAdapter.notifyDataSetChanged() ;
    }

    @Override
    public void onBleScanStart() {
        L.d("BleScanStart");
    }

    @Override
    public void onBleScanStop() {
        L.d("BleScanStop");
    }

    @Override
    public void onBleScanFinish() {
        L.d("BleScanFinish");
    }

    @Override
    public void onScanBle(BluetoothDevice device, int rssi) {
        // A new DeviceInfo is built on every scan callback, repeats of the same device included;
        // its BLE manager reports to the BLE service.
        DeviceInfo deviceInfo = new DeviceInfo(true) ;
        deviceInfo.setRssi(rssi);
        deviceInfo.setDeviceName(device.getName());
        deviceInfo.setMacAddress(device.getAddress());
        deviceInfo.getBleManager().initialize(this);
        deviceInfo.getBleManager().setManagerListener(getBleService());

        // The list redraws only when addDeviceInfo returns true, so results it rejects don't
        // trigger a refresh.
        if (MainApplication.getInstance().addDeviceInfo(deviceInfo)) {
            refreshDeviceInfoList();
        }
    }

    @Override
    public void onConnected() {
        // Asks the service for the connected device's info and saves its address to the
        // mac_address file through CWUtils; a successful COMMAND_GET_DEVICE_INFO response in
        // onDataResponse then closes the page.
        DeviceInfo deviceInfo = getMainApplication().getCurrentDeviceInfo();
        getBleService().getDeviceInfo(deviceInfo);
        CWUtils.Log("@@@@@@@@@@@onConnected in DeviceListActivity");
        //Save latest connected device address.
        CWUtils.saveLastConnAddress(deviceInfo.getMacAddress());
        CWUtils.Log("@@@@@@@@@@@saveLastConnAddress : "+deviceInfo.getMacAddress());
    }

    @Override
    public void onDisconnected() {
        CWUtils.Log("@@@@@@@@@@@onDisconnected");
    }

    @Override
    public void onDataResponse(DeviceInfo deviceInfo) {
        CWUtils.Log("@@@@@@@@@@@onDataResponse in DeviceListActivity");

        // Only a successful device-info response closes the page; other response codes and
        // failures are ignored here.
        switch (deviceInfo.getResponseCode()){
            case ContentUtils.COMMAND_GET_DEVICE_INFO:
                if (deviceInfo.isSuccess()){
                    CWUtils.Log("@@@@@@@@@@@onDataResponse in DeviceListActivity:finish");
                    finish();
                }
                break;
        }
    }
}
