/*
 * Holds one Bluetooth LE device's data in a mutable bean: scan details such as signal strength,
 * address and name, the fields of a command reply (command index, result, response code), and
 * vehicle status values such as lights, gear, battery, speed, temperature, mileage, firmware
 * version and wheel size. Each field is set and read through its own accessor, with no range or
 * null checks, so callers decide what each number means. Beyond the accessors, the only logic is
 * isSuccess, which derives success from the stored result, and the boolean constructor, which can
 * create a BleManager that the bean then carries alongside the data.
 */
package com.galvivo.eb01.ble.bean;

import com.galvivo.eb01.ble.BleManager;

public class DeviceInfo {
    /**
     * Integer device-state codes, 0 for error and 1 for normal; no field in this class is checked
     * against them.
     */
    public static final int DEVICE_STATE_ERROR = 0;
    public static final int DEVICE_STATE_NORMAL = 1;

    /**
     * Boxed Boolean light-state values, while the light-state fields below are int, so in Java
     * these cannot be compared with those fields without converting one side.
     */
    public static final Boolean LIGHT_STATE_OPEN = true;
    public static final Boolean LIGHT_STATE_CLOSE = false;
    //接受数据包数据

    private int rssi;
    private String macAddress;
    private String deviceName;
    private String time;
    private int cmdIndex;          //命令字
    private int result;          //执行结果
    private int responseCode;      //响应码
    private int frontLightState; //前灯状态
    private int backLightState;  //后灯状态
    private int smartLightState; //智能灯状态
    private int gearState;      //档位状态
    private int heartRate;
    private int batteryState;
    private int engineState;
    private int circuitState;
    private int driverState;
    private int batteryLevel;
    private int chargeState;
    private float rotateSpeed;
    private int temperature;
    private int totalMileage;
    private String firewareVersion;
    private int throughExcuteResult;
    private String throughInfo;
    private int wheelSize;

    /**
     * Null unless the boolean constructor is called with true or setBleManager supplies one, so
     * callers of getBleManager must allow for null.
     */
    private BleManager bleManager = null;
    /**
     * Plain flag that defaults to false and changes only through setGetInfo; nothing in this class
     * reads it or ties it to the other fields.
     */
    private boolean getInfo = false;


    /**
     * Leaves every field at its Java default (numbers 0, strings and bleManager null), so
     * isSuccess reports true until a nonzero result is set.
     */
    public DeviceInfo(){

    }


    /**
     * With true, builds a new BleManager held by this bean; with false, behaves like the
     * no-argument constructor and leaves bleManager null.
     */
    public DeviceInfo(boolean isGetManager){
        if(isGetManager){
            this.bleManager = new BleManager();
        }
    }

    public DeviceInfo(DeviceInfo deviceInfo){

    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCmdIndex() {
        return cmdIndex;
    }

    public void setCmdIndex(int cmdIndex) {
        this.cmdIndex = cmdIndex;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getFrontLightState() {
        return frontLightState;
    }

    public void setFrontLightState(int frontLightState) {
        this.frontLightState = frontLightState;
    }

    public int getBackLightState() {
        return backLightState;
    }

    /**
     * Stores into backLightState even though the parameter is named afterLightState; both names
     * refer to the same rear light field.
     */
    public void setBackLightState(int afterLightState) {
        this.backLightState = afterLightState;
    }

    public int getSmartLightState() {
        return smartLightState;
    }

    public void setSmartLightState(int smartLightState) {
        this.smartLightState = smartLightState;
    }

    public int getGearState() {
        return gearState;
    }

    public void setGearState(int gearState) {
        this.gearState = gearState;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(int batteryState) {
        this.batteryState = batteryState;
    }

    public int getEngineState() {
        return engineState;
    }

    public void setEngineState(int engineState) {
        this.engineState = engineState;
    }

    public int getCircuitState() {
        return circuitState;
    }

    public void setCircuitState(int circuitState) {
        this.circuitState = circuitState;
    }

    public int getDriverState() {
        return driverState;
    }

    public void setDriverState(int driverState) {
        this.driverState = driverState;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getChargeState() {
        return chargeState;
    }

    public void setChargeState(int chargeState) {
        this.chargeState = chargeState;
    }

    public float getRotateSpeed() {
        return rotateSpeed;
    }

    public void setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(int totalMileage) {
        this.totalMileage = totalMileage;
    }


    /**
     * Treats a result of 0 as success and any other value as failure, e.g. result 0 gives true
     * while 1 or -1 gives false; since result defaults to 0, an unset result also reads as
     * success.
     */
    public boolean isSuccess() {
        return (this.result == 0);
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    /**
     * Replaces any manager created by the constructor; passing null clears it.
     */
    public void setBleManager(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    public boolean isGetInfo() {
        return getInfo;
    }

    public void setGetInfo(boolean getInfo) {
        this.getInfo = getInfo;
    }

    public String getFirewareVersion() {
        return firewareVersion;
    }

    public void setFirewareVersion(String firewareVersion) {
        this.firewareVersion = firewareVersion;
    }

    public String getThroughInfo() {
        return throughInfo;
    }

    public void setThroughInfo(String throughInfo) {
        this.throughInfo = throughInfo;
    }

    public int getThroughExcuteResult() {
        return throughExcuteResult;
    }

    /**
     * Kept apart from result, so isSuccess does not reflect this value.
     */
    public void setThroughExcuteResult(int excuteResult) {
        this.throughExcuteResult = excuteResult;
    }

    public int getWheelSize() {
        return wheelSize;
    }

    /**
     * Stores the value unchanged, with no unit conversion or range check.
     */
    public void setWheelSize(int inches) {
        this.wheelSize = inches;
    }
}
