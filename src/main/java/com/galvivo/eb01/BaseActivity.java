/*
 * Base screen that links its subclasses to the shared BLE service and turns the current device's
 * raw state into display values. onResume registers the activity as a service listener and asks
 * for the current device's state. onPause unregisters it, so callbacks arrive only while the
 * screen is resumed. getStatus gates both getCarData and getCarHealth, which read the current
 * DeviceInfo only once its info has been fetched. The three listener callbacks are empty, so
 * subclasses override only the ones they need.
 */
package com.galvivo.eb01;

import android.support.v7.app.AppCompatActivity;

import com.renretro.coswheelcar.Constants;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.BleServiceImpl;
import com.galvivo.eb01.ble.services.IBleService;
import com.galvivo.eb01.ble.services.IBleServiceListener;

public class BaseActivity extends AppCompatActivity implements IBleServiceListener {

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

	public MainApplication getMainApplication() {
		return MainApplication.getInstance();
	}
	
	public DeviceInfo getCurrentDeviceInfo(){
		return getMainApplication().getCurrentDeviceInfo();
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
	
	@Override
	public void onResume() {
		super.onResume();
		if (getBleService() != null) {
			getBleService().registeBleServiceListener(this);
			
			// The state request is sent only when a current device exists. Registering first means
			// this activity is already listening when the request goes out.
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

	/**
	 * Plain value holder filled by getCarData. Any field it does not set keeps the Java default of
	 * 0 or false.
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
	}
	
	/**
	 * Returns a new CarData on each call. When the status is not CONNECTED, nothing is read and
	 * every field stays 0 or false. headLightMode is copied only when the front light is not
	 * closed, so otherwise it stays 0.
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
			
			// Wheel diameter in metres is 0.2 unless the firmware string contains FW_A1_V1.2_X1.4,
			// which selects 0.254.
			float diameter = 0.2f;// m
			if (dev.getFirewareVersion().contains("FW_A1_V1.2_X1.4")) {
				diameter = 0.254f;
			} 
			
			// Speed is rotationalSpeed times (pi times diameter divided by 15), times
			// Constants.speedSampleTime, times 3600/1000. For example, 150 with a diameter of 0.2
			// gives 150 * 0.041888 ≈ 6.283, then 6.283 * 3.6 ≈ 22.62, multiplied by
			// speedSampleTime.
			carData.runningSpeed = (float)((carData.rotationalSpeed * ((3.1415926 * diameter) / 15)) * Constants.speedSampleTime * 3600 / 1000);
			// Scales runningSpeed so that 40 maps to 100. A speed of 20 gives (20/40)*100 = 50,
			// and the int cast drops any fraction.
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
	 * One instance is reused by every getCarHealth call, so callers share the same object and see
	 * later updates to it.
	 */
	private CarHealth mCarHealth = new CarHealth();
	
	/**
	 * Updates mCarHealth only while CONNECTED. Otherwise it returns the previous values, which are
	 * all false before the first connected read. Each flag is true only when its state equals
	 * DEVICE_STATE_NORMAL.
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
	 * CONNECTED needs both a current device and isGetInfo() returning true. A selected device
	 * whose info has not yet arrived still counts as DISCONNECT.
	 */
	public ConnectionStatus getStatus() {
		ConnectionStatus status = ConnectionStatus.DISCONNECT;
		
		if (getCurrentDeviceInfo() != null && getCurrentDeviceInfo().isGetInfo()) {
			status = ConnectionStatus.CONNECTED;
		}

		return status;
	}
}
