/*
 * Shows and edits the state of the current device through a BLE service: while the screen is
 * resumed it listens for service callbacks and asks for the device state, then fills its views
 * when a reply arrives. Buttons dispatched through titleMenuClick and the two toggle buttons each
 * send one setting command for that same device: name, time, front light, gear, back light or
 * smart light. displayDeviceInfo reads from getCurrentDeviceInfo() rather than from the reply
 * object, so the screen shows whatever that shared object holds when onDataResponse runs.
 */
package com.galvivo.eb01;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renretro.coswheelcar.R;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleServiceListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceControlActivity extends BaseActivity implements IBleServiceListener {

    private EditText deviceNameEditText;
    private TextView batteryStateTextView;
    private TextView engineStateTextView;
    private TextView circuitStateTextView;
    private TextView driverStateTextView;
    private TextView batteryLevelTextView;
    private TextView chargeStateTextView;
    private TextView speedTextView;
    private TextView totalMileageTextView;
    private TextView temperatureTextView;

    private TextView heartRateTextView;
    private EditText frontLightEditText;
    private ToggleButton backLightToggleButton;
    private ToggleButton smartLightToggleButton;
    private EditText gearEditText;
    /**
     * Set to true in each toggle's click handler; the checked-change listeners only reset it to
     * false, and no other code reads it.
     */
    private boolean isFromUser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_control_layout);

        deviceNameEditText = (EditText) findViewById(R.id.et_device_name);
        batteryStateTextView = (TextView) findViewById(R.id.tv_battery_state);
        engineStateTextView = (TextView) findViewById(R.id.tv_engine_state);
        circuitStateTextView = (TextView) findViewById(R.id.tv_circuit_state);
        driverStateTextView = (TextView) findViewById(R.id.tv_driver_state);
        batteryLevelTextView = (TextView) findViewById(R.id.tv_battery_level);
        chargeStateTextView = (TextView) findViewById(R.id.tv_charge_state);
        speedTextView = (TextView) findViewById(R.id.tv_speed);
        totalMileageTextView = (TextView) findViewById(R.id.tv_total_mileage);
        temperatureTextView = (TextView) findViewById(R.id.tv_temperature);
        heartRateTextView = (TextView) findViewById(R.id.tv_heart_rate);
        frontLightEditText = (EditText) findViewById(R.id.et_front_light);

        backLightToggleButton = (ToggleButton) findViewById(R.id.tb_back_light);
        smartLightToggleButton = (ToggleButton) findViewById(R.id.tb_smart_light);
        // The command value is read from isChecked() inside the click handler, 1 when checked and
        // 0 otherwise; the shown state is later overwritten from the device by displayDeviceInfo.
        backLightToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFromUser = true;
                getBleService().setBackLightState(getCurrentDeviceInfo(), backLightToggleButton.isChecked() ? 1:0);
            }
        });

        // Only clears the flag and sends nothing, so the setChecked calls in displayDeviceInfo
        // never send a light command back to the device.
        backLightToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isFromUser)
                {
                    isFromUser = false;
                }
            }
        });


        // Same pattern as the back light: 1 when checked, 0 otherwise, sent for the current
        // device.
        smartLightToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFromUser = true;
                getBleService().setSmartLightState(getCurrentDeviceInfo(), smartLightToggleButton.isChecked() ? 1:0);
            }
        });

        smartLightToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isFromUser)
                {
                    isFromUser = false;
                }
            }
        });

        gearEditText = (EditText) findViewById(R.id.et_gare);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so replies that arrive while the
        // screen is paused do not touch the views.
        getBleService().registeBleServiceListener(this);

        // The request is sent after registering, so its COMMAND_GET_DEVICE_STATE reply reaches
        // this screen and refreshes every field.
        getBleService().getDeviceState(getCurrentDeviceInfo());
    }

    @Override
    public void onPause() {
        super.onPause();
        getBleService().unRegisteBleServiceListener(this);
    }

    /**
     * Dispatches by view id; an id not listed here does nothing.
     */
    public void titleMenuClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_return:{
                finish();
            }
                break;
            case R.id.btn_device_name:
            {
                // A name made only of spaces trims to empty and sends nothing.
                String deviceName = deviceNameEditText.getText().toString().trim();
                if(deviceName != null && deviceName.length() > 0)
                {
                    getBleService().setDeviceName(getCurrentDeviceInfo(), deviceName);
                }
            }
            break;
            case R.id.btn_set_time:
            {
                // Produces 12 digits, two each for year, month, day, 24-hour hour, minute and
                // second, in the default time zone; for example, 14:05:09 ends in "140509".
                SimpleDateFormat deviceTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
                // 生成时间字符串
                String deviceTime = deviceTimeFormat.format(Calendar.getInstance().getTime());
                getBleService().setDeviceTime(getCurrentDeviceInfo(), deviceTime);
            }
            break;
            case R.id.btn_front_light:
            {
                String frontLight = frontLightEditText.getText().toString().trim();
                if(frontLight != null && frontLight.length() > 0)
                {
                    // Text that is no int (too long for one) sends nothing, as an empty field;
                    // an int is sent as-is, with no range check here.
                    try {
                        int frontLightState = Integer.valueOf(frontLight);
                        getBleService().setFrontLightState(getCurrentDeviceInfo(), frontLightState);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            break;
            case R.id.btn_gear:
            {
                String gearString = gearEditText.getText().toString().trim();
                if(gearString != null && gearString.length() > 0)
                {
                    try {
                        // Parsed the same way as the front light, so " -12" trims to "-12" and is
                        // sent as -12, while "3.5" sends nothing.
                        int gearState = Integer.valueOf(gearString);
                        getBleService().setGearState(getCurrentDeviceInfo(), gearState);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every view is filled from getCurrentDeviceInfo(), except speed, which comes from
     * getCarData().
     */
    private void displayDeviceInfo() {
        DeviceInfo deviceInfo = getCurrentDeviceInfo();
        deviceNameEditText.setText(deviceInfo.getDeviceName());
        // Each state flag picks one of two fixed labels: exactly 1 gives the first label, and any
        // other value gives the second.
        batteryStateTextView.setText(deviceInfo.getBatteryState() == 1 ? "\ufffd\ufffd" : "\ufffd\ucce3");
        engineStateTextView.setText(deviceInfo.getEngineState() == 1 ? "\ufffd\ufffd" : "\ufffd\ucce3");
        circuitStateTextView.setText(deviceInfo.getCircuitState() == 1 ? "\ufffd\ufffd" : "\ufffd\ucce3");
        driverStateTextView.setText(deviceInfo.getDriverState() == 1 ? "\ufffd\ufffd" : "\ufffd\ucce3");
        batteryLevelTextView.setText(String.valueOf(deviceInfo.getBatteryLevel()));
        chargeStateTextView.setText(deviceInfo.getChargeState() == 1 ? "\ufffd\ufffd" : "\ufffd\ufffd");
        // Formatted with one decimal, so 12.34 shows as "12.3km/h"; String.format uses the default
        // locale, so the separator may be a comma.
        speedTextView.setText(String.format("%.1f", getCarData().runningSpeed) + "km/h");
        totalMileageTextView.setText(deviceInfo.getTotalMileage() + "km");
        temperatureTextView.setText(deviceInfo.getTemperature() + "C");
        heartRateTextView.setText(deviceInfo.getHeartRate()+"");

        frontLightEditText.setText(String.valueOf(deviceInfo.getFrontLightState()));
        backLightToggleButton.setChecked(deviceInfo.getBackLightState() == 1);
        smartLightToggleButton.setChecked(deviceInfo.getSmartLightState() == 1);
        gearEditText.setText(String.valueOf(deviceInfo.getGearState()));
    }

    /**
     * Connection changes need no action on this screen, so both callbacks are empty.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onDataResponse(DeviceInfo deviceInfo) {
        // Reply codes not listed here are ignored.
        switch (deviceInfo.getResponseCode())
        {
            case ContentUtils.COMMAND_GET_DEVICE_STATE:
            {
                displayDeviceInfo();
            }
            break;
            case ContentUtils.COMMAND_SET_DEVICE_STATE:
            {
                // A set-state reply refreshes the views, then a short toast shows one of two
                // messages chosen by isSuccess().
                displayDeviceInfo();
                Toast.makeText(DeviceControlActivity.this, deviceInfo.isSuccess() ? "\ufffd\u07b8\u0133\u0279\ufffd" : "\ufffd\u07b8\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_SHORT).show();
            }
            break;
            case ContentUtils.COMMAND_SET_DEVICE_NAME:
            {
                // A name reply does not refresh the views; the toast uses LENGTH_LONG on success
                // and LENGTH_SHORT on failure.
                Toast.makeText(this, deviceInfo.isSuccess() ? "\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\u01b3\u0279\ufffd!\ufffd\u8c78\ufffd\ufffd\u04aa\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053a\ufffd!" : "\ufffd\u07b8\ufffd\u02a7\ufffd\ufffd", deviceInfo.isSuccess() ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }
            break;
            default:
                break;
        }
    }
}
