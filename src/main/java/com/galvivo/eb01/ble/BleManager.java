/*
 * Manages one Bluetooth LE GATT connection: connect opens it with the executor as GATT callback,
 * and the callbacks implemented here track state, cache one fixed characteristic after service
 * discovery and report events to an IBleManagerListener. writeString needs that cached
 * characteristic and splits long payloads into 20-byte writes, paced by the mWritingString flag
 * that onCharacteristicWrite clears. Reads and notifications pass through broadcastUpdate, which
 * joins fragments between ContentUtils.TRANSMISSION_HEAD and TRANSMISSION_END and hands each
 * complete frame to the listener. A disconnect event closes and drops the gatt and the
 * characteristic, so the next connection rediscovers services.
 */
package com.galvivo.eb01.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.renretro.coswheelcar.CWUtils;

import java.util.List;

/**
 * 蓝牙连接管理器，实现接口 <code> BleExecutorListener</code>
 *
 */
public class BleManager implements BleExecutorListener {

    private final static String TAG = BleManager.class.getSimpleName();
    private IBleManagerListener managerListener;

    /**
     * Passed to connectGatt as the GATT callback; it is built with this manager as its
     * BleExecutorListener.
     */
    private final BleGattExecutor executor = BLEUtils.createExecutor(this);

    /**
     * Values held in connectionState; they are this class's own codes, set from the
     * BluetoothProfile states in onConnectionStateChange.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static final int SEND_MESSAGE_TIME = 2000;

    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    /**
     * Write target found by onServicesDiscovered; null means services must be discovered again,
     * and both disconnect paths reset it.
     */
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /**
     * Frame being reassembled by broadcastUpdate across notifications; null while no frame is
     * open, so fragments arriving without a head are dropped.
     */
    private StringBuffer readStringBuffer = null;
    /**
     * Set when the fragment just handled ends the frame; broadcastUpdate resets it on every call.
     */
    private boolean isReadEnd = false;

    private int connectionState = STATE_DISCONNECTED;

    /**
     * Address of the last connect call that reached connectGatt; it is not cleared on disconnect,
     * so onDisconnected can report it.
     */
    private String deviceAddress;
    /**
     * 重新连接需要的参数
     */
    private Context mContext;
    /**
     * Kept with mContext for reConnect and writeString; connect sets it even when the attempt then
     * fails.
     */
    private String mAddress;

    /**
     * 获取状态
     *
     * @return
     */
    public int getState() {
        return connectionState;
    }

    /**
     * 获取已经连接的设备地址
     *
     * @return
     */
    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    /**
     * 设置监听器
     *
     * @param managerListener
     */
    public void setManagerListener(IBleManagerListener managerListener) {
        this.managerListener = managerListener;
    }

    /**
     * 初始化蓝牙设备
     *
     * @return
     */
    public boolean initialize(Context context) {
        mContext = context;
        // The adapter is fetched once and kept; a disabled adapter still makes this return false,
        // but it is not fetched again next time.
        if (adapter == null) {
            adapter = BLEUtils.getBluetoothAdapter(context);
        }
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Repeats connect with the saved context and address; returns false until connect has stored a
     * non-null address.
     */
    public boolean reConnect() {
        if (mContext == null || mAddress == null) {
            return false;
        }
        return connect(mContext, mAddress);
    }

    /**
     * 连接到蓝牙低功耗
     *
     * @param context The Context
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(Context context, final String address) {
        // Saved before validation so reConnect can retry this address even after a failed attempt.
        mContext = context;
        mAddress = address;
        if (adapter == null || address == null) {
            Log.w(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.
        gatt = device.connectGatt(context, false, executor);
        Log.d(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        // The state becomes CONNECTING as soon as the request is issued; only
        // onConnectionStateChange moves it to CONNECTED or DISCONNECTED.
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Dropping the cached characteristic makes the next connection run service discovery
        // again; the gatt itself is closed later, in onConnectionStateChange.
        gattCharacteristic = null;
        gatt.disconnect();
    }

    /**
     * 关闭设备
     */
    public void close() {
        // Releases the gatt at once without waiting for a disconnect callback; a second call does
        // nothing because the field is nulled.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectionState = STATE_CONNECTED;
            Log.i(TAG, "Connected to GATT server.");

            // Both disconnect paths clear the cache, so a connection that follows either of them
            // takes this branch.
            if (gattCharacteristic == null) {
                // Attempts to discover services after successful connection.
                Log.i(TAG,
                        "Attempting to start service discovery:"
                                + gatt.discoverServices());
                if (managerListener != null) {
                    managerListener.onConnected();
                }
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = STATE_DISCONNECTED;
            Log.i(TAG, "Disconnected from GATT server.");

            // Full teardown on any disconnect: the gatt is closed and the field nulled, so a later
            // writeString calls connect again with the saved address.
            gattCharacteristic = null;
            gatt.disconnect();
            gatt.close();
            this.gatt = null;
            if (managerListener != null) {
                // deviceAddress is not reset, so the listener receives the address that was
                // connected.
                managerListener.onDisconnected(getConnectedDeviceAddress());
            }
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The result arrives in onCharacteristicRead, which forwards successful reads to
        // broadcastUpdate like a notification.
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Raised before each chunk write and cleared by onCharacteristicWrite or by a refused write;
     * volatile so the writing thread sees the clear made from the callback thread.
     */
    volatile boolean mWritingString = false;

    /**
     * Writes a string to the characteristic, in chunks of 20 bytes when longer.
     *
     * @param content The string to write.
     */
    public boolean writeString(String content) {
        CWUtils.Log("############# writeString");

        // With no characteristic, this only starts recovery: connect when there is no gatt,
        // service discovery when there is one. Both finish asynchronously, so the write below runs
        // only if the characteristic is already set; otherwise false is returned and the caller
        // must retry.
        if (gattCharacteristic == null && gatt == null) {
            connect(mContext, mAddress);
        } else if (gattCharacteristic == null && gatt != null) {
            gatt.discoverServices();
        }

        if (gattCharacteristic != null && gatt != null) {
            try {
                // Each char becomes one byte by keeping its low 8 bits, so text in the 0-255 range
                // is sent byte for byte.
                byte[] data = new byte[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    data[i] = (byte) content.charAt(i);
                }

                // Sends 20-byte chunks; for a 45-byte string, i=0 copies 20, i=20 copies 20 and
                // sets length to 45-20-20=5, and i=40 copies the last 5.
                if (data.length > 20) {
                    int length = 20;
                    for (int i = 0; i < data.length; i = i + 20) {
                        byte[] d = new byte[length];
                        for (int j = 0; j < length; j++) {
                            d[j] = data[j + i];
                        }
                        // size of the next chunk
                        if ((i + 40) < data.length) {
                            length = 20;
                        } else {
                            length = data.length - i - 20;
                        }

                        // Waits in 5 ms sleeps until the previous chunk's write completes, because
                        // the gatt takes one characteristic write at a time; this blocks the
                        // calling thread.
                        while (mWritingString) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        mWritingString = true;

                        gatt.setCharacteristicNotification(gattCharacteristic,
                                true);
                        gattCharacteristic.setValue(d);
                        // a refused write gets no onCharacteristicWrite to clear the flag
                        if (!gatt.writeCharacteristic(gattCharacteristic)) {
                            mWritingString = false;
                        }
                    }
                } else {
                    // Payloads of 20 bytes or fewer go out in a single write without the
                    // mWritingString wait.
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    byte[] bytes = new byte[content.length()];
                    for (int i = 0; i < content.length(); i++) {
                        bytes[i] = (byte) content.charAt(i);
                    }

                    gattCharacteristic.setValue(bytes);
                    gatt.writeCharacteristic(gattCharacteristic);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // True means the bytes were handed to the gatt, not that the device received them;
            // exceptions are logged and still return true.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no gatt, as after close or a disconnect event.
        if (gatt == null)
            return null;

        return gatt.getServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only the first successful discovery picks the characteristic; a repeat while one is
        // cached just logs the status.
        if (status == BluetoothGatt.GATT_SUCCESS && gattCharacteristic == null) {
            List<BluetoothGattCharacteristic> gattCharacteristics = null;
            for (BluetoothGattService gattService : gatt.getServices()) {
                // Scans every service for one fixed service UUID and, inside it, for one fixed
                // characteristic UUID; the break leaves only the inner loop.
                if (gattService.getUuid().toString()
                        .equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                    gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gc : gattCharacteristics) {
                        if (gc.getUuid().toString()
                                .equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                            gattCharacteristic = gc;
                            break;
                        }
                    }
                }
            }
            // The listener is told even when no match was found, so gattCharacteristic may still
            // be null and writeString then returns false.
            if (managerListener != null) {
                managerListener.onServiceDiscovered();
            }

        } else {
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        broadcastUpdate(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Any write completion, success or failure, releases the next chunk in writeString.
        mWritingString = false;
    }

    private void broadcastUpdate(
            final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        String contentString = "";
        if (data != null && data.length > 0) {
            contentString = new String(data);
        }

        isReadEnd = false;
        // A fragment starting with TRANSMISSION_HEAD opens a new buffer and discards any
        // unfinished one; other fragments are appended only while a buffer is open. Each byte is
        // widened to a char from 0 to 255, the reverse of writeString's narrowing.
        if (contentString.startsWith(ContentUtils.TRANSMISSION_HEAD)) {
            readStringBuffer = new StringBuffer();

            try {
                for (int i = 0; i < data.length; i++) {
                    readStringBuffer.append((char) (data[i] & 0xff));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (contentString.endsWith(ContentUtils.TRANSMISSION_END)) {
                isReadEnd = true;
            }
        } else if (!isReadEnd) {
            if (readStringBuffer != null) {
                try {
                    for (int i = 0; i < data.length; i++) {
                        readStringBuffer.append((char) (data[i] & 0xff));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (contentString.endsWith(ContentUtils.TRANSMISSION_END)) {
                isReadEnd = true;
            }
        }

        // Once a fragment ends with TRANSMISSION_END, the buffer is split on it and each piece
        // gets its END back; for example HEAD,A,END,B,END yields the frames HEAD A END and B END,
        // since split drops the trailing empty string.
        if (isReadEnd && readStringBuffer != null && managerListener != null) {
            String[] contentStrings = readStringBuffer.toString().split(
                    ContentUtils.TRANSMISSION_END);

            for (int i = 0; i < contentStrings.length; i++) {
                String readContentString = contentStrings[i];
                readContentString = readContentString
                        + ContentUtils.TRANSMISSION_END;
                byte readData[] = readContentString.getBytes();

                managerListener.onDataAvailable(deviceAddress,
                        readContentString, readData);
            }
            // Clearing the buffer means fragments after a frame's end are ignored until the next
            // head arrives.
            readStringBuffer = null;
        }
    }
}
