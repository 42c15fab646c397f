/*
 * Starts an LE scan with the given callback and posts a stop on the main looper scanPeriod ms
 * later. When that stop fires, the scan ends and the finish listener, if set, is told. Calling
 * stop() early cancels the pending stop, so the listener hears only of scans that ran their full
 * period. The delay is read in start(), so setScanPeriod must come first.
 */
package com.galvivo.eb01.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs one LE scan at a time for the scan period, then stops it and reports the end.
 */
public class BleDevicesScanner {
	/**
	 * Bound to the main looper, so the timed stop and the finish callback run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	private final BluetoothAdapter.LeScanCallback leScanCallback;
	private IBleScanFinish bleScanFinish;
	private boolean isScanning = false;
	private boolean firstScan = false;
	private long scanPeriod;

	private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stop();
			if (bleScanFinish != null) {
				bleScanFinish.onBleScanFinished();
			}
		}
	};

	public BleDevicesScanner(BluetoothAdapter adapter,
			BluetoothAdapter.LeScanCallback leScanCallback) {
		this.adapter = adapter;
		this.leScanCallback = leScanCallback;
	}

	public void setBleScanFinish(IBleScanFinish bleScanFinish) {
		this.bleScanFinish = bleScanFinish;
	}

	public boolean isScanning() {
		return isScanning;
	}

	public void setFirstScan(boolean firstScan) {
		this.firstScan = firstScan;
	}

	public void setScanPeriod(long scanPeriod) {
		this.scanPeriod = scanPeriod;
	}

	public void start() {
		isScanning = true;
		adapter.startLeScan(leScanCallback);
		// With the default period of 0 the stop is posted at once. With 10000 the scan ends after
		// about 10 s.
		handler.postDelayed(stopRunnable, scanPeriod);
	}

	public void stop() {
		// The pending stop is removed first so it cannot fire later and report a finish for a scan
		// already ended by hand.
		handler.removeCallbacks(stopRunnable);
		isScanning = false;
		adapter.stopLeScan(leScanCallback);
	}
}
