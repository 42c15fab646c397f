/*
 * Fragment counterpart of the activity base class. It links each fragment to the shared BLE
 * service and derives display values from the current device. onResume registers the fragment as a
 * service listener and asks for the current device's state. onPause unregisters it, so callbacks
 * arrive only while the fragment is resumed. getStatus gates getCarData and getCarHealth, which
 * read the current DeviceInfo only once its info has been fetched. The fragment also forwards
 * device close and removal requests to MainApplication.
 */
package com.renretro.coswheelcar.fragment;

import android.support.v4.app.Fragment;

import com.renretro.coswheelcar.CWUtils;
import com.renretro.coswheelcar.Constants;
import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.BleServiceImpl;
import com.galvivo.eb01.ble.services.IBleService;
import com.galvivo.eb01.ble.services.IBleServiceListener;

public class BaseFragment extends Fragment implements IBleServiceListener{

	private IBleService bleService = null;
	
	/**
	 * Fetches the service singleton once and caches it in bleService. The first call also switches
	 * on debug logging through L.
	 */
	public IBleService getBleService() {
		if (bleService == null) {
			bleService = BleServiceImpl.getInstance();
			L.setIsDebug(true);
		}
		return bleService;
	}

	public void closeAllDevices() {
		getMainApplication().closeAllDevice();
	}

	/**
	 * Disconnecting here means removing the current device from MainApplication through
	 * deleteDeviceInfo. What that does to the link is decided there.
	 */
	public void disconnectDevice() {
		getMainApplication().deleteDeviceInfo(getCurrentDeviceInfo());
	}
	
	public MainApplication getMainApplication() {
		return MainApplication.getInstance();
	}
	
	public DeviceInfo getCurrentDeviceInfo(){
		return getMainApplication().getCurrentDeviceInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getBleService() != null) {
			getBleService().registeBleServiceListener(this);
			
			// Registering before the request means the fragment is already listening when the
			// state request goes out. No request is sent without a current device.
			if (getCurrentDeviceInfo() != null) {
				getBleService().getDeviceState(getCurrentDeviceInfo());				
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getBleService() != null) {
			getBleService().unRegisteBleServiceListener(this);
		}		
	}

	@Override
	public void onConnected() {
	}
	
	@Override
	public void onDisconnected() {
	}
	
	@Override
	public void onDataResponse(DeviceInfo deviceInfo) {
	}
	
	/**
	 * Value holder filled by getCarData. boardVersion and binVersion are not set there, so they
	 * stay 0, as does any other field that is skipped.
	 */
	public class CarData {
		public int battery;
		public boolean charging;
		public boolean smartLightMode;
		public boolean headlightOn;
		public boolean taillightOn;
		public float temperature;
		public int powerLeft;
		public float runningSpeed;
		public int rotationalSpeed;
		public int gearRange;
		public float totalMileage;
		public int headLightMode;
		public float boardVersion;
		public float binVersion;
	}
	
	/**
	 * Returns a new CarData on each call. When not CONNECTED, every field stays 0 or false.
	 * headLightMode is set only when the front light is not closed.
	 */
	public CarData getCarData() {
		CarData carData = new CarData();
		
		if (getStatus() == ConnectionStatus.CONNECTED) {
			DeviceInfo dev = getCurrentDeviceInfo();
			
			if (dev.getSmartLightState() == ContentUtils.LIGHT_STATE_OPEN) {
				carData.smartLightMode = true;
			}else {
				carData.smartLightMode = false;
			}
			
			if (dev.getChargeState() == 1) {
				carData.charging = true;
			}else {
				carData.charging = false;
			}
			
			if (dev.getFrontLightState() != ContentUtils.LIGHT_STATE_CLOSE) {
				carData.headlightOn = true;
				carData.headLightMode = dev.getFrontLightState();
			}else {
				carData.headlightOn = false;
			}
			
			if (dev.getBackLightState() == ContentUtils.LIGHT_STATE_OPEN) {
				carData.taillightOn = true;
			}else {
				carData.taillightOn = false;
			}
			
			carData.temperature = dev.getTemperature();
			carData.totalMileage = dev.getTotalMileage();
			carData.gearRange = dev.getGearState();
			carData.rotationalSpeed = (int)dev.getRotateSpeed();
			
			// The firmware string is logged before it is used to choose the wheel diameter.
			String verStr = dev.getFirewareVersion();
			
			CWUtils.Log("###############################################version:" + verStr);
			// Diameter in metres defaults to 0.2. A string containing X1.4 gives 0.254. A string
			// containing X1.5 reads the wheel size: 8 gives 0.2, 10 gives 0.254, and any other
			// size keeps 0.2. The X1.4 check runs first.
			float diameter = 0.2f;// m
			if (dev.getFirewareVersion().contains("FW_A1_V1.2_X1.4")) {
				diameter = 0.254f;
			} else if (dev.getFirewareVersion().contains("FW_A1_V1.2_X1.5")) {
				if (dev.getWheelSize() == 8) {
					diameter = 0.2f;// m
				} else if (dev.getWheelSize() == 10) {
					diameter = 0.254f;
				}
			}
			
			// Speed is rotationalSpeed times (pi times diameter divided by 15), times
			// Constants.speedSampleTime, times 3.6. For example, 150 with a diameter of 0.254
			// gives 150 * 0.053198 ≈ 7.98, then 7.98 * 3.6 ≈ 28.73, multiplied by speedSampleTime.
			carData.runningSpeed = (float)((carData.rotationalSpeed * ((3.1415926 * diameter) / 15)) * Constants.speedSampleTime * 3600 / 1000);
			// Scales runningSpeed so that 40 maps to 100. A speed of 30 gives (30/40)*100 = 75,
			// and the int cast truncates.
			carData.powerLeft = (int)((carData.runningSpeed / 40.0f) * 100);
			carData.battery = dev.getBatteryLevel();
		}
		
		return carData;
	}
	
	public class CarHealth {
		public boolean driverIsGood;
		public boolean motoIsGood;
		public boolean batteryIsGood;
		public boolean circuitIsGood;
	}
	
	/**
	 * One shared instance is mutated and returned by getCarHealth, so every caller holds the same
	 * object.
	 */
	private CarHealth mCarHealth = new CarHealth();
	
	/**
	 * Updates flags only while CONNECTED. Otherwise it returns the last values, which are all
	 * false at first. Each flag is true only when its state equals DEVICE_STATE_NORMAL.
	 */
	public CarHealth getCarHealth() {
		if (getStatus() == ConnectionStatus.CONNECTED) {
			DeviceInfo dev = getCurrentDeviceInfo();
		
			if (dev.getBatteryState() == DeviceInfo.DEVICE_STATE_NORMAL) {
				mCarHealth.batteryIsGood = true;
			}else{
				mCarHealth.batteryIsGood = false;
			}
		
			if (dev.getCircuitState() == DeviceInfo.DEVICE_STATE_NORMAL) {
				mCarHealth.circuitIsGood = true;
			}else{
				mCarHealth.circuitIsGood = false;
			}
		
			if (dev.getDriverState() == DeviceInfo.DEVICE_STATE_NORMAL) {
				mCarHealth.driverIsGood = true;
			}else{
				mCarHealth.driverIsGood = false;
			}
		
			if (dev.getEngineState() == DeviceInfo.DEVICE_STATE_NORMAL) {
				mCarHealth.motoIsGood = true;
			}else{
				mCarHealth.motoIsGood = false;
			}	
		}
		
		return mCarHealth;
	}

	public enum ConnectionStatus {
		DISCONNECT,
		CONNECTED
	}

	/**
	 * CONNECTED requires a current device whose isGetInfo() is true. A device without fetched info
	 * counts as DISCONNECT.
	 */
	public ConnectionStatus getStatus() {
		ConnectionStatus status = ConnectionStatus.DISCONNECT;
		
		if (getCurrentDeviceInfo() != null && getCurrentDeviceInfo().isGetInfo()) {
			status = ConnectionStatus.CONNECTED;
		}

		return status;
	}
}
