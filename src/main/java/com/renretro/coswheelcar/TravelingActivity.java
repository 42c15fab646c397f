/*
 * Runs the live riding screen for a connected car in one of three modes, showing speed, power,
 * rotation, temperature, battery and a ride clock while recording a GPS track. onCreate reads the
 * mode, then init binds the views, measures gauge sizes in one-shot layout listeners and starts
 * two daemon timers: one asks the BLE service for device state once after 500 ms, the other ticks
 * every second. Timer ticks and device-state responses become messages for mHandler, whose
 * dispatchMessage updates the clock, ride distance, average speed and gauges from getCarData().
 * Location fixes from the AMap client go to mMapHandler, which filters them into mLL. The OK
 * button hands the totals and that list to TravelResultActivity.
 */
package com.renretro.coswheelcar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.galvivo.eb01.BaseActivity;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleServiceListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TravelingActivity extends BaseActivity implements View.OnClickListener, CloseRunningFragment.OnFragmentInteractionListener, AMapLocationListener,IBleServiceListener {
    private Button mBtnCloseDialog;
    private View mPopGroup, mGroupCloseConfirm, mCloseMask, mGroupSpeed, mGroupPower, mGroupRotation, mGroupBattery, mBatteryProgress, mBatteryArrow;
    private TextView mTextPower, mTextRotation, mSpeedInt, mSpeedDot, mTextMiles, mTextBattery, mRunTime, mRunTimeSecond, mMileAge, mMileUnit, mTextTemperature;
    /**
     * Ride mode from the launching intent's "mode" extra, 0 when absent; 1, 2 and 3 pick the title
     * and the speed colour.
     */
    private int mMode = 0;
    private int mSpeedHeight;
    /**
     * Pixel length of the vertical bars beside the speed, set once in the speed group's layout
     * listener; it stays 0 until that first layout.
     */
    private int mSpeedProgressLen;
    private int mGroupPowerHeight;
    /**
     * Taken from the first connected state response; 0 means not yet captured, so a car reporting
     * 0 is captured again on the next response.
     */
    private int mInitMileage;//origin Mileage in EB01 component,accumulated data,need to initialize
    /**
     * Margins passed through CWUtils.getHeight; their sum, 80, is cut from the speed group height
     * to get mSpeedProgressLen, and the bottom one lifts every bar.
     */
    private int mSpeedTopMargin = 50;
    private int mSpeedBottomMargin = 30;
    private int mBatteryProgressLen;
    private int mBatteryArrowBeginX;
    private Timer mUpdateTimer;
    /**
     * Seconds of riding, raised once per counting tick and reset to 0 when the set-out button is
     * pressed.
     */
    private int mCounting;
    private long mMaxSpeed;
    private int mAverageSpeed;
    /**
     * Distance since mInitMileage, in the units of totalMileage; updateCounting shows it as metres
     * below 1000 and as kilometres from 1000 up.
     */
    private double mRunningDistance;
    private CloseRunningFragment mCloseFragment;
    private Timer mCountingTimer;
    //map utils
    private double mLastLatitude;
    private double mLastLongitude;
    /**
     * Epoch milliseconds when the last point was kept in mLL; the speed filter in mMapHandler
     * measures elapsed time from it.
     */
    private long mLastAddLatLonMillis = 0;
    /**
     * Kept track points in arrival order, handed to TravelResultActivity by reference on OK.
     */
    private ArrayList<LatLng> mLL = new ArrayList<>();
    //map utils
    private AMapLocationClient locationClient = null;
    //定位参数
    private AMapLocationClientOption locationOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_running);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        mMode = getIntent().getIntExtra("mode", 0);
        CWUtils.Log("Enter mode:" + mMode);

        init();
        initLocation();
        CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");
    }


    /**
     * Resets the ride totals, binds views and click listeners, and starts both timers; onCreate
     * calls it once, before initLocation.
     */
    public void init() {
        mMaxSpeed=0;
        mAverageSpeed=0;
        mRunningDistance=0;
        mInitMileage=0;
        final View view = findViewById(R.id.action_title);
        TextView title = (TextView) view.findViewById(R.id.text_title);
        // Only modes 1 to 3 change the title; any other value keeps the layout's text.
        if (mMode == 1)
            title.setText(R.string.kidsmode);
        else if (mMode == 2)
            title.setText(R.string.capturature);
        else if (mMode == 3)
            title.setText(R.string.normal);

        ImageButton btn = (ImageButton) view.findViewById(R.id.btn_left);
        btn.setOnClickListener(this);

        mGroupCloseConfirm = findViewById(R.id.include_end_riding);
        mGroupCloseConfirm.findViewById(R.id.btn_no).setOnClickListener(this);
        mGroupCloseConfirm.findViewById(R.id.btn_ok).setOnClickListener(this);
        mCloseMask = findViewById(R.id.btn_cancel_close);

        mPopGroup = findViewById(R.id.pop_group);
        mPopGroup.setVisibility(View.INVISIBLE);

        mGroupSpeed = findViewById(R.id.group_speed);
        mGroupPower = mGroupSpeed.findViewById(R.id.group_output);
        // The power group's height is known only after layout; it feeds the 0.63 offset in
        // updateData, and the listener removes itself so it runs once.
        mGroupPower.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mGroupPowerHeight = mGroupPower.getHeight();
                mGroupPower.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        mTextPower = (TextView) mGroupPower.findViewById(R.id.text_export_power);
        mGroupRotation = mGroupSpeed.findViewById(R.id.group_rotation);

        mSpeedInt = (TextView) mGroupSpeed.findViewById(R.id.text_speed_main);
        mSpeedDot = (TextView) mGroupSpeed.findViewById(R.id.text_speed_main_dot);
        mTextTemperature = (TextView) mGroupSpeed.findViewById(R.id.text_temperature);

        mTextRotation = (TextView) mGroupRotation.findViewById(R.id.text_circle_rate);

        mGroupBattery = findViewById(R.id.group_battery);
        mTextMiles = (TextView) mGroupBattery.findViewById(R.id.txt_whole_mile);

        mTextBattery = (TextView) mGroupBattery.findViewById(R.id.text_battery_percent);
        mBatteryProgress = mGroupBattery.findViewById(R.id.progress_battery);
        mBatteryArrow = mGroupBattery.findViewById(R.id.battery_arrow);


        View v = findViewById(R.id.include_setout);
        Button btnSetout = (Button) v.findViewById(R.id.btn_start_strip).findViewById(R.id.button);
        btnSetout.setText(R.string.setout);
        btnSetout.setOnClickListener(this);

        mMileAge = (TextView) v.findViewById(R.id.text_mileage);
        mMileAge.setText("0");
        mMileUnit = (TextView) v.findViewById(R.id.text_mileage_unit);
        mMileUnit.setText("m");

        mRunTime = (TextView) v.findViewById(R.id.text_wholetime);
        mRunTime.setText("00:00");
        mRunTimeSecond = (TextView) v.findViewById(R.id.text_wholetime_second);
        mRunTimeSecond.setText(":00");
        int color = 0;
        int colorRes = 0;
        if (mMode == 1) {
            colorRes = R.color.speed_kidmode;
            color = getResources().getColor(colorRes);
        } else if (mMode == 2) {
            colorRes = R.color.speed_capturature;
            color = getResources().getColor(colorRes);
        } else if (mMode == 3) {
            colorRes = R.color.speed_normal;
            color = getResources().getColor(colorRes);
        }
        mSpeedInt.setTextColor(color);
        mSpeedDot.setTextColor(color);
        mBatteryProgress.setBackground(getResources().getDrawable(colorRes));
        // After the first layout, the bar length is the group height minus CWUtils.getHeight(80);
        // if that returns 80, a 500 px group gives 420. All four bar images take that height, then
        // updateData draws with real sizes.
        mGroupSpeed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSpeedHeight = mGroupSpeed.getHeight();
                View v = mGroupSpeed.findViewById(R.id.progress_left_bg);
                mSpeedProgressLen = mSpeedHeight - CWUtils.getHeight(mSpeedTopMargin + mSpeedBottomMargin);
                v.getLayoutParams().height = mSpeedProgressLen;
                mGroupSpeed.findViewById(R.id.progress_left_font).getLayoutParams().height = mSpeedProgressLen;
                mGroupSpeed.findViewById(R.id.progress_right_bg).getLayoutParams().height = mSpeedProgressLen;
                mGroupSpeed.findViewById(R.id.progress_right_front).getLayoutParams().height = mSpeedProgressLen;
                mGroupSpeed.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateData();
            }
        });
        // The fill is scaled against the width of the background track, so that width is read once
        // it exists.
        mGroupBattery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBatteryProgressLen = mGroupBattery.findViewById(R.id.progress_battery_bg).getWidth();
                CWUtils.Log("########getViewTreeObserver mBatteryProgressLen:"+mBatteryProgressLen);
                mGroupBattery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateBatteryProgress();
            }
        });

        // Runs once, 500 ms after init, and only when both a BLE service and a current device
        // exist; the reply comes back through onDataResponse.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(getBleService()!=null&&getCurrentDeviceInfo()!=null) {
                    getBleService().getDeviceState(getCurrentDeviceInfo());
                }
            }
        };
        // Daemon timer, so its thread does not keep the process alive; onDestroy cancels it.
        mUpdateTimer = new Timer(true);
        mUpdateTimer.schedule(task, 500);
        //counting
        TimerTask taskCounting = new TimerTask() {
            @Override
            public void run() {
                // Views may only be touched on the UI thread, so the tick is posted to mHandler,
                // which calls updateCounting.
                mHandler.sendEmptyMessage(200002);
            }
        };
        mCounting = 0;
        mCountingTimer = new Timer(true);
        // First tick after 1 s, then one every 1 s.
        mCountingTimer.schedule(taskCounting, 1000, 1000);
    }

    /**
     * Redraws the gauges from the latest CarData: bar heights, power and rotation readings, speed
     * split into whole and hundredths, temperature, total mileage and battery percent. It relies
     * on the sizes measured by the layout listeners and is called after the speed group's first
     * layout and on each connected state response.
     */
    public void updateData() {
        CarData car = getCarData();
        if(car.runningSpeed*1000>mMaxSpeed){
            // mMaxSpeed holds speed scaled by 1000, so 12.7 becomes 12700.
            mMaxSpeed = (long)(car.runningSpeed*1000);
        }

        // Power fills the left bar: powerLeft 50 of 100 gives 0.5; values above 100 are capped at
        // a full bar, negatives are not clamped.
        float powerPercent = (float) car.powerLeft / 100.0f;
        if (powerPercent > 1.0f)
            powerPercent = 1.0f;
        // The power label rides on top of its bar: length times percent, plus the scaled bottom
        // margin, plus 0.63 of the label's own height. Example: length 400, percent 0.5, margin
        // scaled to 30 and height 100 give 200 + 30 + 63 = 293.
        mGroupPower.getLayoutParams().height = (int) (mSpeedProgressLen * powerPercent + CWUtils.getHeight(mSpeedBottomMargin) + mGroupPowerHeight * 0.63);
        mGroupPower.requestLayout();
        // Rotation uses a full scale of 128, so 64 fills half the bar.
        float rotationPercent = (float) car.rotationalSpeed / 128.0f;
        if (rotationPercent > 1.0f)
            rotationPercent = 1.0f;
        mGroupRotation.getLayoutParams().height = (int) (mSpeedProgressLen * rotationPercent + CWUtils.getHeight(mSpeedBottomMargin) + mGroupPowerHeight * 0.63);
        mGroupRotation.requestLayout();


        FrameLayout l = (FrameLayout) mGroupSpeed.findViewById(R.id.progress_left);
        l.getLayoutParams().height = (int) (mSpeedProgressLen * powerPercent + CWUtils.getHeight(mSpeedBottomMargin));
        l.requestLayout();
        FrameLayout r = (FrameLayout) mGroupSpeed.findViewById(R.id.progress_right);
        r.getLayoutParams().height = (int) (mSpeedProgressLen * rotationPercent + CWUtils.getHeight(mSpeedBottomMargin));
        r.requestLayout();

        // Labels scale the same readings: power at 0.5 shows 175, and rotation 64 shows 448.
        mTextPower.setText("" + ((int) (350.0f * powerPercent)));
        mTextRotation.setText("" + (car.rotationalSpeed * 7));

        // Speed 7.5 shows as 07 and .50; the hundredths come from the value times 100, modulo 100.
        int speedInt = (int) car.runningSpeed;
        mSpeedInt.setText(String.format("%02d", speedInt));
        int speedDot = (int) ((car.runningSpeed * 100.0f) % 100);
        mSpeedDot.setText("." + String.format("%02d", speedDot));

        mTextTemperature.setText("" + car.temperature);
        // Total mileage over 1000 with one decimal, so 12345 shows 12.3.
        mTextMiles.setText(String.format("%.1f",car.totalMileage/1000.0f));
        mTextBattery.setText(car.battery + "%");
    }

    float batteryprogress = 0.01f;

    /**
     * Sets the fill width and the arrow position to the battery share of the track: a 300 px track
     * at 40 percent gives 120.
     */
    private void updateBatteryProgress() {
        CarData car = getCarData();
        batteryprogress += 0.01f;
        float len = mBatteryProgressLen * car.battery / 100.0f;

        mBatteryProgress.getLayoutParams().width = (int) len;
        mBatteryProgress.requestLayout();
        mBatteryArrow.setX(len);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ride's timers and location client end with the screen.
        mUpdateTimer.cancel();
        mCountingTimer.cancel();
        locationClient.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        CWUtils.Log("################" + v.getId());
        switch (v.getId()) {
            case R.id.btn_left: {
                // The back button leaves the screen only while the end-trip popup is hidden.
                if (mPopGroup.getVisibility() != View.VISIBLE)
                    finish();
                break;
            }
            case R.id.button://start running
            {
                // Starting a ride puts CloseRunningFragment in the counting area; it gets
                // per-second totals and reports back through onCloseRunningFragmentInteraction.
                // The clock and track restart, while mInitMileage and mMaxSpeed keep their values.
                LinearLayout group_counting = (LinearLayout) findViewById(R.id.group_counting);
                group_counting.removeAllViews();
                mCloseFragment = new CloseRunningFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.group_counting, mCloseFragment).commit();
                mCounting = 0;
                mLastAddLatLonMillis =0;
                mLL.clear();
                break;
            }
            case R.id.btn_ok: {
                // The result screen gets mode 1, distance, seconds, max speed still scaled by
                // 1000, and average speed, all as long extras.
                Intent intent = new Intent(this, TravelResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("mode", 1);
                intent.putExtras(bundle);
                intent.putExtra("mileage",(long)mRunningDistance);
                intent.putExtra("wholetime",(long)mCounting);
                intent.putExtra("maxspeed",mMaxSpeed);
                intent.putExtra("averagespeed",(long)mAverageSpeed);
                // Static assignment shares this list object, so fixes added to mLL afterwards are
                // seen there too.
                TravelResultActivity.mLL = mLL;
                startActivity(intent);
                CWUtils.Log("######ok");
                break;
            }
            case R.id.btn_no: {
                CWUtils.Log("######no");
                hideEndTrip();
                break;
            }
        }
    }

    @Override
    public void onCloseRunningFragmentInteraction() {
        // The fragment's close action shows the popup group holding the OK and No buttons.
        showEndTrip();
    }

    public void showEndTrip() {
        mPopGroup.setVisibility(View.VISIBLE);
    }

    public void hideEndTrip() {
        mPopGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * 移动View
     *
     * @param durationMillis 移动持续时间
     * @param fromXDelta     开始X坐标
     * @param toXDelta       结束X坐标
     * @param fromYDelta     开始Y坐标
     * @param toYDelta       结束Y坐标
     */
    public void translateAnimate(final View view, long durationMillis, float fromXDelta, final float toXDelta, float fromYDelta, final float toYDelta) {
        // Plays a translate animation, then on its end moves the view itself by the target deltas
        // so it stays put: at x 100 with toXDelta 50 it ends at 150. The from deltas only shape
        // the animation.
        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(durationMillis);
        // 使 fillBefore/fillAfter 设置生效
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                CWUtils.Log("Start:"+view.getY());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 移动View
                float x = view.getX();
                view.setX(toXDelta + x);
                float y = view.getY();
                view.setY(toYDelta + y);
                CWUtils.Log("End:"+view.getY());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.setAnimation(animation);
        animation.startNow();

    }

    /**
     * Advances the clock one second and refreshes time and distance: 3725 s shows 01:02 and :05;
     * 999.9 shows 999 m and 1234.5 shows 1.23 km. Once created, the fragment gets the same totals.
     */
    private void updateCounting() {
        mCounting++;
        int h = mCounting / 3600;
        int m = (mCounting % 3600) / 60;
        int s = mCounting % 60;
        mRunTime.setText(String.format("%02d:%02d", h, m));
        mRunTimeSecond.setText(String.format(":%02d", s));
        if(mRunningDistance<1000.0){
            mMileAge.setText(""+(int)mRunningDistance);
            mMileUnit.setText("m");
        }
        else{
            mMileAge.setText(String.format("%.2f",mRunningDistance/1000.0));
            mMileUnit.setText("km");
        }
        if (mCloseFragment != null)
            mCloseFragment.updateData((int)mRunningDistance,mCounting,(int)mMaxSpeed, mAverageSpeed);
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        // Null fixes are dropped; others are posted to mMapHandler, so the track changes only
        // inside its dispatchMessage.
        if (loc != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = loc;
            msg.what = Constants.MSG_LOCATION_FINISH;
            mMapHandler.sendMessage(msg);
        }
    }

    /**
     * Overriding dispatchMessage sends every message here; only MSG_LOCATION_FINISH does work.
     */
    Handler mMapHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case Constants.MSG_LOCATION_FINISH: {
                    AMapLocation loc = (AMapLocation) msg.obj;
                    // A fix equal to the previous fix is ignored. The last coordinates update even
                    // when the point is then rejected, so this check compares against the last
                    // fix, not the last kept point.
                    if (loc.getLatitude() != mLastLatitude || loc.getLongitude() != mLastLongitude) {
                        mLastLatitude = loc.getLatitude();
                        mLastLongitude = loc.getLongitude();
                        // The first point is kept without the speed check.
                        if (mLL.size() == 0) {
                            Date dt = new Date();
                            mLastAddLatLonMillis = dt.getTime();
                            mLL.add(new LatLng(mLastLatitude, mLastLongitude));
                        } else {
                            // Example: 2 s after the last kept point the limit is 200 m, so a 150
                            // m jump is kept and a 250 m jump dropped.
                            float distance = AMapUtils.calculateLineDistance(mLL.get(mLL.size() - 1), new LatLng(mLastLatitude, mLastLongitude));
                            Date dt = new Date();
                            // skip points implying more than 100 m/s since the last kept point
                            if (distance < 100.0f * ((dt.getTime() - mLastAddLatLonMillis) / 1000.0f)) {
                                mLastAddLatLonMillis = dt.getTime();
                                mLL.add(new LatLng(mLastLatitude, mLastLongitude));
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    //定位部份
    public void initLocation() {
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位监听
        locationClient.setLocationListener(this);
        //设置是否需要显示地址信息
        locationOption.setNeedAddress(true);
        //设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(true);
        // Asks for a fix every 300 ms; repeats of the same position are dropped in mMapHandler.
        locationOption.setInterval(300L);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();

        // MSG_LOCATION_START falls to mMapHandler's default branch and does nothing there.
        mMapHandler.sendEmptyMessage(Constants.MSG_LOCATION_START);
    }



    private void calculateDistance() {
        float distance=getCarData().totalMileage;
        CWUtils.Log("distance"+distance);
        mRunningDistance=distance;
        mAverageSpeed = (int) (mRunningDistance / ((float) mCounting) * 3600.0);
    }

    @Override
    public void onConnected() {
        Toast.makeText(this, "Car Connected", Toast.LENGTH_LONG).show();
        DeviceInfo deviceInfo=getMainApplication().getCurrentDeviceInfo();
        // On connect, asks for device info of the application's current device.
        getBleService().getDeviceInfo(deviceInfo);
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(this, "Car Disconnected", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDataResponse(DeviceInfo deviceInfo) {

        // Only device-state replies are acted on; they are posted to mHandler as 200001.
        switch (deviceInfo.getResponseCode()) {
            case ContentUtils.COMMAND_GET_DEVICE_STATE: {
                mHandler.sendEmptyMessage(200001);
                break;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so its dispatchMessage may touch views; 123456
     * re-measures the battery bar, 200001 applies a state response and 200002 is the clock tick.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what){
                case 123456:{//updateBatteryProgress
                    // Re-reads the track width before redrawing, in case layout changed it.
                    mBatteryProgressLen=mGroupBattery.findViewById(R.id.progress_battery_bg).getWidth();
                    updateBatteryProgress();
                    break;
                }
                case 200001:{//device state response
                    CWUtils.Log("get Datareponse");
                    // State is applied only while connected.
                    if(getStatus()==ConnectionStatus.CONNECTED){
                        CarData carData=getCarData();
                        CWUtils.Log("#################totalmileage:"+carData.totalMileage);
                        if(mInitMileage==0)
                            mInitMileage=(int)carData.totalMileage;
                        mRunningDistance=(carData.totalMileage-mInitMileage);
                        // Average is distance per second times 3600, so 500 over 100 s gives
                        // 18000. At mCounting 0 the double division gives NaN for zero distance,
                        // cast to 0, or infinity otherwise, cast to Integer.MAX_VALUE.
                        mAverageSpeed = (int) (mRunningDistance / ((float) mCounting) * 3600.0);
                        updateData();
                        updateBatteryProgress();
                    }
                    break;
                }
                case 200002:{
                    updateCounting();
                    break;
                }
            }
        }
    };
}
