/*
 * Backs a list view of scanned BLE devices, one row per DeviceInfo, showing its name, MAC address
 * and RSSI. The list given to setDevices is kept by reference, and getCount and getView read it on
 * every call. Row views are recycled: a ViewHolder stored in each row's tag keeps the three
 * labels, so findViewById runs only when a row is first inflated.
 */
package com.galvivo.eb01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.renretro.coswheelcar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of scanned devices: name, address and signal strength.
 */
public class BleDevicesAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Starts empty, so the list view shows no rows before setDevices is called.
	 */
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	public BleDevicesAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setDevices(List<DeviceInfo> devices) {
		this.devices = devices;
	}

	public DeviceInfo getDevice(int position) {
		return devices.get(position);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it names a different device whenever the list order
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means the list has no row to recycle, so one is inflated and its
		// labels are cached in the tag. Otherwise the cached holder is reused.
		if (convertView == null) {
			// attachToRoot is false because the list view adds the row itself.
			convertView = inflater.inflate(R.layout.ble_device_row, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.address = (TextView) convertView.findViewById(R.id.tv_device_address);
			holder.rssi = (TextView) convertView.findViewById(R.id.tv_device_rssi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceInfo device = getDevice(position);
		String name = device.getDeviceName();
		// A null or empty name shows the unknown-device string instead of a blank label.
		if (name == null || name.length() == 0) {
			holder.name.setText(R.string.ble_unknown_device);
		} else {
			holder.name.setText(name);
		}
		holder.address.setText(device.getMacAddress());
		// The RSSI int goes through a format string resource, so its wording and unit come from
		// resources.
		holder.rssi.setText(parent.getContext().getString(R.string.ble_rssi, device.getRssi()));
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView address;
		TextView rssi;
	}
}
