/*
 * Acts as the app-wide BLE service: it wraps a lazily built scanner, forwards link events to
 * listeners, and turns device commands into encoded messages written through each DeviceInfo's BLE
 * manager. Every outgoing command is recorded as a MessageEntity in a pending list with a message
 * id and send time. Incoming bytes arrive through onDataAvailable, are decoded into a DeviceInfo,
 * and handleResponse matches them to a pending entry by command index within a ten-second window.
 * A matched entry's callback updates the stored device copy held by MainApplication, and the
 * registered listeners are then told on the main thread. initBleKey must run first, because the
 * context it stores is used for adapter lookup and connecting.
 */
package com.galvivo.eb01.ble.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renretro.coswheelcar.CWUtils;
import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.BLEUtils;
import com.galvivo.eb01.ble.BleDevicesScanner;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.IBleScanFinish;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used as a single shared instance through getInstance, and also handed to the scanner as its
 * scan-finish callback.
 */
public class BleServiceImpl implements IBleService, IBleScanFinish {
    /**
     * Volatile so the double-checked creation in getInstance makes a fully built object visible to
     * other threads.
     */
    public static volatile IBleService bleService = null;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static IBleService getInstance() {
        if (bleService == null) {
            synchronized (IBleService.class) {
                if (bleService == null) {
                    bleService = new BleServiceImpl();
                }
            }
        }
        return bleService;
    }

    /**
     * Bound to the main looper, so every listener notification posted through it runs on the UI
     * thread.
     */
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * True at creation and not changed in this class, so scan results go through the advertisement
     * filter in getScanner.
     */
    private boolean mCustomized = true;
    private boolean isDebug = true;
    private Context mContext = null;
    private String serviceUUIDKey = null;
    private String characteristicUUIDKey = null;
    private BleDevicesScanner scanner = null;
    /**
     * Only one scan listener is held, so setting a new one replaces the old one.
     */
    private IBleScanListener bleScanListener = null;

    /**
     * Filled by send calls and pruned in handleResponse; the copy-on-write list lets
     * handleResponse remove entries while it iterates, because its iterators read a snapshot.
     */
    private CopyOnWriteArrayList<MessageEntity> sendMessageEntities = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<IBleServiceListener> bleServiceListeners = new CopyOnWriteArrayList<>();

    private ArrayList<DeviceInfo> allArrayList = new ArrayList<>();
    private HashMap<String, DeviceInfo> lightInfoHashMap = new HashMap<>();

    @Override
    public void initBleKey(Context context) {
        // Uses the 16-bit FFF0 service and FFF1 characteristic expanded onto the Bluetooth base
        // UUID.
        initBleKey(context, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public void initBleKey(Context context, String serviceUUIDKey, String characteristicUUIDKey) {
        // The stored context is used later by getBleAdapter, getBleState and connect calls; before
        // this runs, getBleAdapter returns null.
        this.mContext = context;
        this.serviceUUIDKey = serviceUUIDKey;
        this.characteristicUUIDKey = characteristicUUIDKey;
    }

    @Override
    public IBleScanListener getBleScanListener() {
        return bleScanListener;
    }

    @Override
    public void setBleScanListener(IBleScanListener bleScanListener) {
        this.bleScanListener = bleScanListener;
    }

    /**
     * 注册Ble的回调接口
     */
    @Override
    public void registeBleServiceListener(IBleServiceListener listener) {
        // addIfAbsent keeps each listener at most once, so registering it twice does not double
        // its notifications.
        bleServiceListeners.addIfAbsent(listener);
    }

    /**
     * 删除Ble的回调接口
     */
    @Override
    public void unRegisteBleServiceListener(IBleServiceListener listener) {
        bleServiceListeners.remove(listener);
    }

    @Override
    public int getBleState() {
        return BLEUtils.getBleStatus(mContext);
    }

    /**
     * 获取蓝牙適配器
     */
    @Override
    public BluetoothAdapter getBleAdapter() {
        BluetoothAdapter adapter = null;
        if (mContext != null) {
            adapter = BLEUtils.getBluetoothAdapter(mContext);
        } else {
            L.d("BleService not init!");
        }

        return adapter;
    }

    /**
     * 启动扫描BLE设备
     */
    @Override
    public void startScan(BluetoothAdapter adapter, int scanPeriod, boolean isFirst) {
        // getScanner builds the scanner only once, so the adapter passed here is ignored after the
        // first build, and a null adapter with no scanner yet makes this a no-op.
        BleDevicesScanner scanner = getScanner(adapter);
        if (scanner != null) {
            // A scan that is already running is left alone: its period and first-scan flag stay
            // the same and no start event is sent.
            if (!scanner.isScanning()) {
                scanner.setFirstScan(isFirst);     //is the first scan when app start?
                scanner.setScanPeriod(scanPeriod);
                scanner.start();

                if (bleScanListener != null) {
                    bleScanListener.onBleScanStart();       //send start-scan message;
                }
            }
        }
    }

    /**
     * 停止搜索周围BLE设备
     */
    @Override
    public void stopScan() {
        // The stop and its event happen only for a running scan, so calling this twice sends
        // onBleScanStop once.
        if (scanner != null && scanner.isScanning()) {
            scanner.stop();

            if (bleScanListener != null) {
                bleScanListener.onBleScanStop();    //send stop-scan message
            }
        }
    }

    /**
     * 连接到一个设备
     */
    @Override
    public void connectDevice(DeviceInfo deviceInfo) {
        if (deviceInfo.getBleManager() != null) {
            // Nothing happens when the device has no BLE manager; the context is the one stored by
            // initBleKey.
            deviceInfo.getBleManager().connect(mContext, deviceInfo.getMacAddress());
        }
    }

    /**
     * 获取EB01的设备信息
     */
    @Override
    public boolean getDeviceInfo(DeviceInfo deviceInfo) {
        // The boolean only says whether the command was queued and written; the answer arrives
        // later through handleResponse and the listeners.
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_GET_DEVICE_INFO, null);
    }

    /**
     * 获取EB01硬件状态
     */
    @Override
    public boolean getDeviceState(DeviceInfo deviceInfo) {
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_GET_DEVICE_STATE, null);
    }

    /**
     * 设置控制器的时间
     */
    @Override
    public boolean setDeviceTime(DeviceInfo deviceInfo, String deviceTime) {
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_TIME, deviceTime);
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_TIME, contentHashMap);
    }

    /**
     * 修改EB01的设备名称
     */
    @Override
    public boolean setDeviceName(DeviceInfo deviceInfo, String deviceName) {
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_DEVICE_NAME, deviceName);
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_NAME, contentHashMap);
    }

    /**
     * 设置EB01的车头灯
     */
    @Override
    public boolean setFrontLightState(DeviceInfo deviceInfo, int frontLightState) {
        // Set-state messages carry all four fields, so the ones not being changed are copied from
        // deviceInfo; for example front 2 with stored back 1, smart 0 and gear 3 sends front 2,
        // back 1, smart 0, gear 3.
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(frontLightState));
        contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(deviceInfo.getBackLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(deviceInfo.getSmartLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_GEAR_STATE, String.valueOf(deviceInfo.getGearState()));

        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_STATE, contentHashMap);
    }

    /**
     * 设置EB01的车尾灯
     */
    @Override
    public boolean setBackLightState(DeviceInfo deviceInfo, int backLightState) {
        // Same full-state message as setFrontLightState, with only the back light taken from the
        // argument.
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(deviceInfo.getFrontLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(backLightState));
        contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(deviceInfo.getSmartLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_GEAR_STATE, String.valueOf(deviceInfo.getGearState()));

        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_STATE, contentHashMap);
    }

    /**
     * 设置EB01的自动灯光
     */
    @Override
    public boolean setSmartLightState(DeviceInfo deviceInfo, int smartLightState) {
        // Same full-state message, with only the smart light taken from the argument.
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(deviceInfo.getFrontLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(deviceInfo.getBackLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(smartLightState));
        contentHashMap.put(ContentUtils.PROTOCOLS_GEAR_STATE, String.valueOf(deviceInfo.getGearState()));

        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_STATE, contentHashMap);
    }

    /**
     * 设置EB01的控制器的档位
     */
    @Override
    public boolean setGearState(DeviceInfo deviceInfo, int gearState) {
        // Same full-state message, with only the gear taken from the argument.
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(deviceInfo.getFrontLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(deviceInfo.getBackLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(deviceInfo.getSmartLightState()));
        contentHashMap.put(ContentUtils.PROTOCOLS_GEAR_STATE, String.valueOf(gearState));

        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_STATE, contentHashMap);
    }

    /**
     * Front light level saved by OFF mode and restored by ON mode; -1 means nothing saved yet, and
     * one value is kept for all devices because it lives on this single service instance.
     */
    int lastFrontLightState = -1;

    /**
     * 设置灯光模式
     * <p/>
     * 0: AUTO模式 ： 前灯0，尾灯0，自动灯光开启
     * <p/>
     * 1: OFF模式 ： 所有的灯都不亮，备份前灯高度信息
     * <p/>
     * 2: ON模式 ： 尾灯亮，自动灯光关闭，前灯为0时恢复备份高度（无备份时为1）
     */
    @Override
    public boolean setLightMode(DeviceInfo deviceInfo, int lightMode) {
        HashMap<String, String> contentHashMap = new HashMap<>();
        if (lightMode == 0) {       //AUTO
            int frontState = deviceInfo.getFrontLightState();
            if (frontState == 0) {
                if ((lastFrontLightState == -1) || (lastFrontLightState == 0)) {
                    frontState = 0;
                } else {
                    frontState = lastFrontLightState;
                }
            }
            contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(0));
            contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(0));
            contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(1));
        } else if (lightMode == 1) {        //OFF
            // Saves the current front level before everything is switched off, so a later ON can
            // bring it back.
            lastFrontLightState = deviceInfo.getFrontLightState();
            contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(0));
            contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(0));
            contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(0));
        } else if (lightMode == 2) {        //ON
            int frontState = deviceInfo.getFrontLightState();
            if (frontState == 0) {      //恢复到上次备份的前灯高度
                // Example: OFF while front is 3 stores 3 and sends 0; ON then reads front 0 and
                // sends 3. With nothing stored, or 0 stored, ON sends 1.
                if ((lastFrontLightState == -1) || (lastFrontLightState == 0)) {
                    frontState = 1;
                } else {
                    frontState = lastFrontLightState;
                }
            }
            contentHashMap.put(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE, String.valueOf(frontState));
            contentHashMap.put(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE, String.valueOf(1));
            contentHashMap.put(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE, String.valueOf(0));
        }

        // Gear is added in every branch, so the gear sent is always the device's current value.
        contentHashMap.put(ContentUtils.PROTOCOLS_GEAR_STATE, String.valueOf(deviceInfo.getGearState()));

        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_DEVICE_STATE, contentHashMap);
    }


    /**
     * 发送透传命令
     */
    @Override
    public boolean setThrough(DeviceInfo deviceInfo, String through) {
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_THROUGH, through);
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_THROUGH, contentHashMap);
    }

    /**
     * 设置轮子的尺寸
     * @param inches 轮胎尺寸
     */
    @Override
    public boolean setWheelSize(DeviceInfo deviceInfo, int inches) {
        HashMap<String, String> contentHashMap = new HashMap<>();
        contentHashMap.put(ContentUtils.PROTOCOLS_WHEEL_SIZE, String.valueOf(inches));
        return sendMessageToDevice(deviceInfo, ContentUtils.COMMAND_SET_WHEEL_SIZE, contentHashMap);
    }

    /**
     * 扫描结束的回调
     */
    @Override
    public void onBleScanFinished() {
        // Stopping first means the UI gets onBleScanStop, when a scan was still running, before
        // onBleScanFinish.
        stopScan();
        if (bleScanListener != null) {
            bleScanListener.onBleScanFinish();      //向界面发送scan finished
        }
    }

    @Override
    public void onConnected() {
    }

    /**
     * 断开后在UI线程中尝试重连，最多4次
     */
    @Override
    public void onDisconnected(String serviceAddress) {
        // The device retried is MainApplication's current device, not one looked up from
        // serviceAddress.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = MainApplication.getInstance().getCurrentDeviceInfo();
                boolean result = false;
                int count = 0;
                // Attempts follow each other with no delay, and the loop leaves at the first
                // connect call that returns true.
                while (count++ < 4) {
                    result = deviceInfo.getBleManager().connect(mContext, deviceInfo.getMacAddress());
                    if (result) {
                        break;
                    }
                }

                // A started attempt reports onConnected once its services are found; when none
                // could start, the link stays lost.
                if (!result) {
                    for (final IBleServiceListener serviceListener : bleServiceListeners) {
                        serviceListener.onDisconnected();
                    }
                }
            }
        });
    }

    @Override
    public void onServiceDiscovered() {
        // Listeners learn the link is up from service discovery; onConnected above does nothing.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final IBleServiceListener serviceListener : bleServiceListeners) {
                    serviceListener.onConnected();
                }
            }
        });
    }

    /**
     * BLE获取到数据后，交给handleResponse处理
     */
    @Override
    public void onDataAvailable(String serviceAddress, String characteristicAddress, byte[] value) {
        // The bytes become a String using the platform default charset before decoding.
        String str = new String(value);
        handleResponse(serviceAddress, str);
    }

    /**
     * 透传命令的运行结果：响应中下标5的字节对应的数字
     */
    private int getThroughExcuteResult(String response) {
        // Subtracting 0x30 turns an ASCII digit into its value, so a sixth byte of '2' (0x32)
        // gives 2; the text needs at least six bytes.
        byte[] bytes = response.getBytes();
        return bytes[5] - 0x30;
    }


    /**
     * 处理返回数据
     */
    private void handleResponse(String deviceAddress, String response) {
        CWUtils.Log("################################## handleResponse()");

        DeviceInfo deviceInfo = ContentUtils.decodeResponse(response);
        // The source address is attached so the getDeviceInfoByAddress lookups further on find the
        // stored copy.
        deviceInfo.setMacAddress(deviceAddress);

        //解析透传的运行结果
        if (deviceInfo.getResponseCode() == ContentUtils.COMMAND_THROUGH && deviceInfo.isSuccess()) {
            deviceInfo.setThroughExcuteResult(getThroughExcuteResult(deviceInfo.getThroughInfo()));
        }

        //设备主动上报的数据，不在发送队列中
        if (deviceInfo.getCmdIndex() == 99) {
            // Successful reports refresh the stored copy's telemetry, light and gear fields on the
            // main thread and are then passed to every listener; failed reports are dropped.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceInfo != null) {
                        if (deviceInfo.isSuccess()) {
                            DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                            if (localDeviceInfo != null) {

                                localDeviceInfo.setBatteryLevel(deviceInfo.getBatteryLevel());
                                localDeviceInfo.setChargeState(deviceInfo.getChargeState());
                                localDeviceInfo.setRotateSpeed(deviceInfo.getRotateSpeed());
                                localDeviceInfo.setTotalMileage(deviceInfo.getTotalMileage());
                                localDeviceInfo.setTemperature(deviceInfo.getTemperature());
                                localDeviceInfo.setHeartRate(deviceInfo.getHeartRate());
                                localDeviceInfo.setFrontLightState(deviceInfo.getFrontLightState());
                                localDeviceInfo.setBackLightState(deviceInfo.getBackLightState());
                                localDeviceInfo.setSmartLightState(deviceInfo.getSmartLightState());
                                localDeviceInfo.setGearState(deviceInfo.getGearState());
                            }
                            for (IBleServiceListener serviceListener : bleServiceListeners) {
                                serviceListener.onDataResponse(deviceInfo);
                            }
                        }
                    }

                }
            });
        } else {
            if (sendMessageEntities.size() > 0) {
                MessageEntity messageEntity = null;
                long curTime = System.currentTimeMillis();
                // Walks pending entries in the order they were added, drops any older than 10000
                // ms as it passes them, and stops at the first live entry whose id equals the
                // reply's index.
                for (MessageEntity me : sendMessageEntities) {
                    if ((curTime - me.sendTime) > 10000L) { //10s超时
                        sendMessageEntities.remove(me);
                    } else if (me.messageId == deviceInfo.getCmdIndex()) {
                        messageEntity = me;
                        break;
                    }
                }

                // A reply that matches no live entry is neither applied nor passed to listeners.
                if (messageEntity != null) {
                    if ((curTime - messageEntity.sendTime) <= 10000L) { //超时返回无效
                        // The callback updates the stored device copy right away on this thread,
                        // before the posted notification runs, so listeners see the updated copy.
                        messageEntity.receiveHandler.onDataResponse(messageEntity, deviceInfo);

                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (deviceInfo != null) {
                                    for (IBleServiceListener serviceListener : bleServiceListeners) {
                                        serviceListener.onDataResponse(deviceInfo);
                                    }
                                }
                            }
                        });
                    } else {
                        CWUtils.Log("@@@@@@@@@@@@time out: send:" + messageEntity.sendTime + " cur:" + curTime + " exceed:" + (curTime - messageEntity.sendTime));
                    }
                    // The matched entry is removed in both branches, so a second reply to the same
                    // command cannot match it again.
                    sendMessageEntities.remove(messageEntity);
                }
            } else {
                // With nothing pending, a reply goes straight to the listeners and the stored copy
                // is not updated.
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfo != null) {
                            for (IBleServiceListener serviceListener : bleServiceListeners) {
                                serviceListener.onDataResponse(deviceInfo);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 初始化蓝牙扫描器
     */
    private BleDevicesScanner getScanner(BluetoothAdapter adapter) {
        if (scanner == null && adapter != null) {
            scanner = new BleDevicesScanner(adapter, new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Without customization, every advertisement found is passed to the scan
                    // listener.
                    if (!mCustomized) {
                        if (bleScanListener != null) {
                            bleScanListener.onScanBle(device, rssi);
                        }
                    } else {
                        //as GALVIVO,mCustomized = true;
                        byte[] filterData = new byte[]{0x08, 0x16, 'S', 'M', 'A', 'R', 'G', 'I', 'C'};

                        // A device is reported only when its scan record contains the nine filter
                        // bytes in sequence; both arrays become default-charset Strings so that
                        // contains can search for that run.
                        if (scanRecord.length >= filterData.length) {
                            String sourceStr = new String(scanRecord);
                            String filterStr = new String(filterData);
                            if (sourceStr.contains(filterStr)) {
                                if (bleScanListener != null) {
                                    bleScanListener.onScanBle(device, rssi);
                                }
                            }
                        }
                    }
                }
            });
            //扫描结束时回调本服务
            scanner.setBleScanFinish(this);
        }
        return scanner;
    }

    /**
     * Returns false without sending when the device has no BLE manager; true means a message was
     * queued and written, not that the device acknowledged it.
     */
    private boolean sendMessageToDevice(DeviceInfo deviceInfo, int comType, HashMap<String, String> contentHashMap) {
        boolean result = false;
        if (deviceInfo.getBleManager() != null) {
            // A fresh callback is made for each send, and it reads back the request's own
            // contentHashMap through the entry it is given.
            IMessageResponseCallBack messageResponseCallBack = new IMessageResponseCallBack() {
                @Override
                public void onDataResponse(MessageEntity requestMessageEntity, DeviceInfo deviceInfo) {
                    // Applies a matched reply to the stored device copy. Set-state, set-name and wheel-size replies take
                    // their values from the sent request, not from the reply.
                    switch (deviceInfo.getResponseCode()) {
                        case ContentUtils.COMMAND_GET_DEVICE_INFO:     //获取设备信息
                            // Device-info replies are marked as fetched and replace the stored
                            // entry whether or not isSuccess holds.
                            deviceInfo.setGetInfo(true);
                            MainApplication.getInstance().updateDeviceInfo(deviceInfo);
                            break;
                        case ContentUtils.COMMAND_GET_DEVICE_STATE:     //设备状态
                            if (deviceInfo.isSuccess()) {
                                DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                                if (localDeviceInfo != null) {
                                    localDeviceInfo.setBatteryLevel(deviceInfo.getBatteryLevel());
                                    localDeviceInfo.setChargeState(deviceInfo.getChargeState());
                                    localDeviceInfo.setRotateSpeed(deviceInfo.getRotateSpeed());
                                    localDeviceInfo.setTotalMileage(deviceInfo.getTotalMileage());
                                    localDeviceInfo.setTemperature(deviceInfo.getTemperature());
                                    localDeviceInfo.setHeartRate(deviceInfo.getHeartRate());
                                    localDeviceInfo.setFrontLightState(deviceInfo.getFrontLightState());
                                    localDeviceInfo.setBackLightState(deviceInfo.getBackLightState());
                                    localDeviceInfo.setSmartLightState(deviceInfo.getSmartLightState());

                                    localDeviceInfo.setGearState(deviceInfo.getGearState());
                                }
                            }
                            break;
                        case ContentUtils.COMMAND_SET_DEVICE_TIME:     //设置系统时间
                            if (deviceInfo.isSuccess()) {
                            }
                            break;
                        case ContentUtils.COMMAND_SET_DEVICE_NAME://设置设备名
                            if (deviceInfo.isSuccess()) {
                                DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                                if (requestMessageEntity != null) {
                                    HashMap<String, String> sendContentHashMap = requestMessageEntity.contentHashMap;
                                    if (sendContentHashMap.get(ContentUtils.PROTOCOLS_DEVICE_NAME) != null) {
                                        localDeviceInfo.setDeviceName(sendContentHashMap.get(ContentUtils.PROTOCOLS_DEVICE_NAME));
                                    }
                                }
                            }
                            break;
                        case ContentUtils.COMMAND_SET_DEVICE_STATE:
                            if (deviceInfo.isSuccess()) {
                                DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                                if (requestMessageEntity != null) {
                                    HashMap<String, String> sendContentHashMap = requestMessageEntity.contentHashMap;
                                    // The strings stored by the send methods are parsed back to
                                    // numbers here, so "2" becomes 2.
                                    localDeviceInfo.setFrontLightState(Integer.valueOf(sendContentHashMap.get(ContentUtils.PROTOCOLS_FRONT_LIGHT_STATE)));
                                    localDeviceInfo.setBackLightState(Integer.valueOf(sendContentHashMap.get(ContentUtils.PROTOCOLS_BACK_LIGHT_STATE)));
                                    localDeviceInfo.setSmartLightState(Integer.valueOf(sendContentHashMap.get(ContentUtils.PROTOCOLS_SMART_LIGHT_STATE)));
                                    localDeviceInfo.setGearState(Integer.valueOf(sendContentHashMap.get(ContentUtils.PROTOCOLS_GEAR_STATE)));
                                }
                            }
                            break;
                        //透传
                        case ContentUtils.COMMAND_THROUGH:
                            if (deviceInfo.isSuccess()) {
                                DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                                if (requestMessageEntity != null) {
                                    HashMap<String, String> sendContentHashMap = requestMessageEntity.contentHashMap;
                                    String through = sendContentHashMap.get(ContentUtils.PROTOCOLS_THROUGH);
                                    if (through != null) {
                                        // The stored copy gets the reply's pass-through text; the
                                        // request string only decides whether this happens.
                                        localDeviceInfo.setThroughInfo(deviceInfo.getThroughInfo());      //透传的结果
                                    }
                                }
                            }
                            break;

                        //设置设备的轮胎大小
                        case ContentUtils.COMMAND_SET_WHEEL_SIZE:
                            if (deviceInfo.isSuccess()) {
                                DeviceInfo localDeviceInfo = MainApplication.getInstance().getDeviceInfoByAddress(deviceInfo.getMacAddress());
                                if (requestMessageEntity != null) {
                                    HashMap<String, String> sendContentHashMap = requestMessageEntity.contentHashMap;
                                    if (sendContentHashMap.get(ContentUtils.PROTOCOLS_WHEEL_SIZE) != null) {
                                        localDeviceInfo.setWheelSize(Integer.valueOf(sendContentHashMap.get(ContentUtils.PROTOCOLS_WHEEL_SIZE)));
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.comType = comType;
            messageEntity.content = ContentUtils.encodeContent(comType, contentHashMap);
            // For a non-negative index the id lands in 0–98 (100 gives 1, 198 gives 0), so it
            // never equals 99, the index handleResponse treats as a device report; ids repeat
            // every 99 sends.
            messageEntity.messageId = (ContentUtils.getCmdIndex() % 99);      //消息id,用于回复之间的对比
            CWUtils.Log("@@@@@@@@@sendMessageToDevice(): messageId:" + messageEntity.messageId + " send cmd:" + contentHashMap);

            //存储内容体
            messageEntity.contentHashMap = contentHashMap;
            messageEntity.receiveHandler = messageResponseCallBack;
            // This time starts the 10000 ms window that handleResponse checks.
            messageEntity.sendTime = System.currentTimeMillis();
            sendMessageEntities.add(messageEntity);     //只有存在这个里面的才能等待回复(10s)
            // The entry is queued before the write, so a reply that comes back quickly still finds
            // it.
            deviceInfo.getBleManager().writeString(messageEntity.content);      //发送数据

            result = true;
        }

        return result;
    }
}
