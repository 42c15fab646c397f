/*
 * Declares one no-argument callback, onBleScanFinished, for implementers to receive.
 */
package com.galvivo.eb01.ble;

public interface IBleScanFinish {
	public void onBleScanFinished();
}
