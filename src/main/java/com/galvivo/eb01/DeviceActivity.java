/*
 * Scans for BLE devices, lists them, and leads the user to DeviceControlActivity for the chosen
 * device. Each scan result becomes a DeviceInfo stored in MainApplication, and the list is redrawn
 * from that shared collection. Tapping a device stops scanning and makes it current. If its info
 * is already known, the control screen opens at once. Otherwise the device is connected,
 * onConnected requests its info, and a successful reply in onDataResponse opens the screen.
 * Scanning stops in onPause and restarts in onResume if Bluetooth is on.
 */
package com.galvivo.eb01;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renretro.coswheelcar.R;
import com.galvivo.eb01.ble.BLEUtils;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleScanListener;
import com.galvivo.eb01.ble.services.IBleServiceListener;

public class DeviceActivity extends BaseActivity implements IBleScanListener,IBleServiceListener {

    /**
     * Passed as the scan period to every startScan call in this class.
     */
    private static final int SCAN_PERIOD = 10000;

    private BluetoothAdapter bluetoothAdapter = null;
    private ListView listView = null;
    private BleDevicesAdapter leDeviceListAdapter;


   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_scan_layout);

		listView = (ListView) findViewById(R.id.lv_device);
		leDeviceListAdapter = new BleDevicesAdapter(this);
		listView.setAdapter(leDeviceListAdapter);

		// A tap stops the scan and makes the tapped device current by its MAC address. A device
		// whose info was already fetched skips the connect step and opens the control screen
		// directly.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceInfo deviceInfo = leDeviceListAdapter.getDevice(position);
				getBleService().stopScan();
				if (deviceInfo != null) {
					MainApplication.getInstance().setCurrentAddress(deviceInfo.getMacAddress());
					if (deviceInfo.isGetInfo()) {
						Intent intent = new Intent(DeviceActivity.this,
								DeviceControlActivity.class);
						startActivity(intent);
					}else{
						getBleService().connectDevice(deviceInfo);
					}
				}
			}
		});

		initBle();
	}

	@Override
	public void onResume() {
		// super.onResume already registers this listener and requests the current device's state.
		// The list is then redrawn from the adapter's current data.
		super.onResume();
		if (getBleService() != null) {
			getBleService().registeBleServiceListener(this);
		}
		autoSearch();
		if (leDeviceListAdapter != null) {
			leDeviceListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Scanning stops whenever the screen leaves the foreground. autoSearch restarts it on
		// return.
		super.onPause();
		getBleService().stopScan();
		if (getBleService() != null) {
			getBleService().unRegisteBleServiceListener(this);
		}
	}

	/**
	 * Only the title search button's id starts a new scan. Any other id does nothing.
	 */
	public void titleMenuClick(View view) {
		switch (view.getId()) {
		case R.id.ib_title_search:
			getBleService().startScan(bluetoothAdapter, SCAN_PERIOD, false);
			break;
		}
	}

	private void initBle() {

		// The service is set up and this activity is set as the scan listener before any scan
		// starts, so scan callbacks reach onScanBle.
		getBleService().initBleKey(this);
		getBleService().setBleScanListener(this);
		int bleState = getBleService().getBleState();
		bluetoothAdapter = getBleService().getBleAdapter();
		// States other than enabled are only logged. The adapter check below still decides whether a scan
		// starts.
		if (bleState != BLEUtils.STATUS_BLE_ENABLED) {
			if (bleState == BLEUtils.STATUS_BLE_NOT_AVAILABLE) {
				L.d("BLEUtils.STATUS_BLE_NOT_AVAILABLE");

			} else if (bleState == BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE) {

				L.d("BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE");
			}
		}
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				getBleService().startScan(bluetoothAdapter, SCAN_PERIOD, false);
			} else {
				// When Bluetooth is off, enabling is requested and the scan starts with true as
				// its third argument. This is the only call in the class that passes true.
				bluetoothAdapter.enable();
				getBleService().startScan(bluetoothAdapter, SCAN_PERIOD, true);
			}
		}
	}

    /**
     * 蓝牙状态是开，则自动搜索
     */
    private void autoSearch(){
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            getBleService().startScan(bluetoothAdapter, SCAN_PERIOD, false);
        }
    }

	/**
	 * Replaces the adapter's list with the application-wide device list, then redraws it.
	 */
	private void refreshDeviceInfoList() {

		leDeviceListAdapter.setDevices(MainApplication.getInstance()
				.getAllDeviceInfos());
		leDeviceListAdapter.notifyDataSetChanged();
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
		// Each scan result builds a new DeviceInfo. Its BLE manager uses this activity as context
		// and the shared service as its listener. The list is refreshed only when
		// MainApplication.addDeviceInfo returns true.
		DeviceInfo deviceInfo = new DeviceInfo(true);
		deviceInfo.setRssi(rssi);
		deviceInfo.setDeviceName(device.getName());
		deviceInfo.setMacAddress(device.getAddress());
		deviceInfo.getBleManager().initialize(this);
		deviceInfo.getBleManager().setManagerListener(getBleService());
		if (MainApplication.getInstance().addDeviceInfo(deviceInfo)) {
			refreshDeviceInfoList();
		}
	}

	@Override
	public void onConnected() {
		// Requests info for the current device after the connection is made. onDataResponse opens
		// the control screen once a successful COMMAND_GET_DEVICE_INFO reply arrives.
		DeviceInfo deviceInfo = getMainApplication().getCurrentDeviceInfo();
		getBleService().getDeviceInfo(deviceInfo);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onDataResponse(DeviceInfo deviceInfo) {
		// Only a successful device-info reply leads on to the control screen. Other codes are
		// ignored.
		switch (deviceInfo.getResponseCode()) {
		case ContentUtils.COMMAND_GET_DEVICE_INFO:
			// A failed reply leaves the user on the device list.
			if (deviceInfo.isSuccess()) {
				Intent intent = new Intent(DeviceActivity.this,
						DeviceControlActivity.class);
				startActivity(intent);
			}
			break;
		}

	}


}
