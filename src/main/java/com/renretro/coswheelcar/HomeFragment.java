/*
 * Drives the ride dashboard and a firmware update over Bluetooth LE. Live values come from a timer
 * that asks the BLE service for device state; onDataResponse gets the reply and posts message
 * 200001 to mHandler, which runs updateData and updateBatteryProgress on its thread. Location
 * fixes reach the screen through the same handler. The update is a step machine held in mCurStep:
 * SendCmd builds a hex frame with MakeCommandStr, sends it as a through command and arms a
 * one-second resend timer. Each through reply cancels that timer, clears hasSentCmd and picks the
 * next step. The image, its read position and the send interval are static, so every instance
 * shares them.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.renretro.coswheelcar.UpdateFirmWare.Command;
import com.renretro.coswheelcar.UpdateFirmWare.UpdateSteps;
import com.renretro.coswheelcar.component.RideModeBtnView;
import com.renretro.coswheelcar.component.RideModeBtnViewSpecial;
import com.renretro.coswheelcar.fragment.BaseFragment;
import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.BLEUtils;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.L;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleScanListener;
import com.galvivo.eb01.ble.services.IBleServiceListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One object is the view, the location listener, the BLE service listener and the scan listener,
 * so all of those callbacks share the fields below.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
        AMapLocationListener, IBleServiceListener, IBleScanListener
{

    /**
     * Set in onAttach from the host activity and cleared in onDetach; onButtonPressed skips the
     * call while it is null.
     */
    private OnFragmentInteractionListener mListener;

    private View mViewContent;
    private View mGroupSpeed;
    private View mGroupBattery;
    private View mGroupConnection;
    private FrameLayout mGroupAlarm;
    private View mGroupRotation;
    private View mGroupPower;
    /**
     * Height of the power label group from its first layout pass; setupLeftProgress and
     * setupRightProgress add 0.63 of it to lift the label groups above the bars.
     */
    private int mGroupPowerHeight;
    private TextView mSpeedInt;
    private TextView mSpeedDot;
    private View mBatteryProgress;
    private TextView mTextLocation;
    private TextView mTextMiles;
    private TextView mTextBattery;
    private TextView mTextPower;
    private TextView mTextTemperature;
    private TextView mTextRotation;
    private Button mBtnAlarm;
    private Button mBtnConn;
    /**
     * Both margins go through CWUtils.getHeight; their sum is taken off the speed group height to
     * get the bar length, and the bottom one is added under each bar.
     */
    private int mSpeedTopMargin = 50;
    private int mSpeedBottomMargin = 30;
    private int mSpeedHeight;
    /**
     * Bar length, set in the speed group's first layout; until then it is 0 and the bars shrink to
     * the bottom margin.
     */
    private int mSpeedProgressLen;
    /**
     * Width of the battery track, measured after layout; updateBatteryProgress scales it by the
     * battery percent.
     */
    private int mBatteryProgressLen;
    /**
     * Counter of the start-up sweep run by message 300000, stepped by mPlusNum.
     */
    private int mSpeedNum;
    private Timer mSpeedTimer;
    private Timer mUpdateTimer;

    private RideModeBtnView mRideMode;
    private RideModeBtnViewSpecial mRideModeSpecial;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    private int mLeftCurrentVal;
    private int mLeftTargetVal;
    private int mRightCurrentVal;
    private int mRightTargetVal;
    private Timer mLeftAnimTimer = null;
    private Timer mRightAnimTimer = null;

    /**
     * Set when a scan finds the last used address and starts a connect, so the next onConnected is
     * handled as an auto-connect and clears it.
     */
    private boolean mAutoConnect = false;
    /**
     * Gates the whole auto-connect path: initBle in onCreateView and the address match in
     * onScanBle.
     */
    private boolean mEnableAutoConnec = false;
    /**
     * Toggled by the alarm button; updateData raises the speed warning only while it is true.
     */
    private boolean mAlarm = false;
    private MediaPlayer mAlarmSound = null;
    /**
     * Shared by updateData and the warning timer, which subtracts 5 from it for the closing level.
     */
    private final int WARN_SPEED_VALUE = 25;

    float lastSoundTime = 0;


    /**
     * Holds the first instance built; later constructions leave it pointing at that one.
     */
    public static HomeFragment instance = null;


    /**
     * Send and resend counters that AdjustSendPackageIntervalTime turns into a resend ratio; it
     * resets both whenever it makes a change.
     */
    int wholeSendTimes = 0;
    int wholeRepeatTimes = 0;
    /**
     * True from SendCmd until a through reply arrives; while it is set SendCmd drops new commands,
     * so only one command is outstanding.
     */
    boolean hasSentCmd = false;
    /**
     * Exact text of the last command, sent again unchanged by the resend timer and the Wait button
     * instead of being rebuilt.
     */
    String repeatThrough = "";
    /**
     * Pending one-second resend timer, null when none is armed; every through reply cancels it.
     */
    private Timer mRepeatTimer = null;
    private int mRepeatCmdTimes = 0;
    /**
     * Direction of the last interval change: -1 after a decrease, 1 after an increase, 0 at update
     * start.
     */
    private int mTrendFlag = 0;
    /**
     * Once set, the interval stays frozen until BeginUpdateFirmware clears it.
     */
    private boolean mStopAdjust = false;
    /**
     * Image shared by all instances; data frames read it from offset 16, so its first 16 bytes are
     * never sent as data.
     */
    private static byte[] mBinData = new byte[0];
    /**
     * Image position of the next data frame; the Updating_Flash step sets it from each reply.
     */
    private static int mCurBinIndex = 0;
    int wholeCheckSum = 0;
    int lastSummedIndex = 0;
    /**
     * mIsUpdating and mCurStep together tell onConnected and onDataResponse whether an update runs
     * and what to send next.
     */
    boolean mIsUpdating = false;
    UpdateSteps mCurStep = UpdateSteps.Connect_Device;
    /**
     * Static, so the start-up sweep runs only for the first view built in the process.
     */
    private static boolean isFirstShow = true;

    public static HomeFragment newInstance(String param1, String param2){
        return new HomeFragment();
    }

    public HomeFragment(){
        if(instance == null){
            instance = this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // With attachToRoot false the container only supplies layout parameters; the fragment
        // framework adds the view itself.
        mViewContent = inflater.inflate(R.layout.layout_main_content, container, false);
        mGroupSpeed = mViewContent.findViewById(R.id.group_speed);
        mGroupBattery = mViewContent.findViewById(R.id.group_battery);
        mGroupConnection = mViewContent.findViewById(R.id.group_connection);
        mBtnConn = (Button)mGroupConnection.findViewById(R.id.btn_connection);
        mBtnConn.setOnClickListener(this);

        mGroupPower = mGroupSpeed.findViewById(R.id.group_output);
        // Sizes are read in layout listeners because a view reports a height of 0 before its first
        // layout.
        mGroupPower.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mGroupPowerHeight = mGroupPower.getHeight();
                        // The listener removes itself so later resizes, such as those made by
                        // setupLeftProgress, do not overwrite the first height.
                        mGroupPower.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        mTextPower = (TextView) mGroupPower.findViewById(R.id.text_export_power);
        mGroupRotation = mGroupSpeed.findViewById(R.id.group_rotation);
        mSpeedInt = (TextView) mGroupSpeed.findViewById(R.id.text_speed_main);
        mSpeedDot = (TextView) mGroupSpeed.findViewById(R.id.text_speed_main_dot);
        mTextTemperature = (TextView) mGroupSpeed.findViewById(R.id.text_temperature);
        mTextRotation = (TextView) mGroupRotation.findViewById(R.id.text_circle_rate);
        mTextLocation = (TextView) mGroupConnection.findViewById(R.id.text_location);
        mTextMiles = (TextView) mGroupBattery.findViewById(R.id.txt_whole_mile);
        mTextBattery = (TextView) mGroupBattery.findViewById(R.id.text_battery_percent);
        mBatteryProgress = mGroupBattery.findViewById(R.id.progress_battery);
        mBatteryArrow = mGroupBattery.findViewById(R.id.battery_arrow);

        mRideMode = (RideModeBtnView) mViewContent.findViewById(R.id.ride_mode);
        mRideModeSpecial = (RideModeBtnViewSpecial) mViewContent.findViewById(R.id.ride_mode_special);

        // The ride mode view is chosen from LocalConfig.country as it stands when the view is
        // built; a later fix updates the country in mHandler but does not switch the views shown
        // here.
        if(LocalConfig.country.contains("Singapore") || LocalConfig.country.contains("singapore")
                || LocalConfig.country.contains("SINGAPORE") || LocalConfig.country.contains("新加坡")){
            mRideMode.setVisibility(View.INVISIBLE);
            mRideModeSpecial.setVisibility(View.VISIBLE);
        }else{
            mRideMode.setVisibility(View.VISIBLE);
            mRideModeSpecial.setVisibility(View.INVISIBLE);
        }

        mGroupSpeed.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mSpeedHeight = mGroupSpeed.getHeight();
                        final View v = mGroupSpeed.findViewById(R.id.progress_left_bg);
                        // For example, if the group is 600 px tall and CWUtils.getHeight(80)
                        // returns 120, all four bars are set to 480.
                        mSpeedProgressLen = mSpeedHeight - CWUtils.getHeight(mSpeedTopMargin + mSpeedBottomMargin);
                        v.getLayoutParams().height = mSpeedProgressLen;
                        mGroupSpeed.findViewById(R.id.progress_left_font).getLayoutParams().height =
                                mSpeedProgressLen;
                        mGroupSpeed.findViewById(R.id.progress_right_bg).getLayoutParams().height
                                = mSpeedProgressLen;
                        mGroupSpeed.findViewById(R.id.progress_right_front).getLayoutParams().height
                                = mSpeedProgressLen;
                        // Removed after one pass, or every relayout would resize the bars again
                        // and schedule another refresh.
                        mGroupSpeed.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        TimerTask task = new TimerTask() {
                            public void run() {
                                mHandler.sendEmptyMessage(400000);
                            }
                        };

                        // Runs once after 100 ms on a daemon timer thread and posts 400000, so
                        // updateData sizes the bars from current data on the handler thread.
                        new Timer(true).schedule(task, 100);
                    }
                });

        mGroupBattery.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mBatteryProgressLen = mGroupBattery.findViewById(R.id.progress_battery_bg).getWidth();
                        CWUtils.Log("########getViewTreeObserver mBatteryProgressLen:"+mBatteryProgressLen);
                        mGroupBattery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The battery fill is drawn here because the track width is only known
                        // now.
                        updateBatteryProgress();
                    }
                });

        ImageView iv = (ImageView)mGroupConnection.findViewById(R.id.img_location_icon);
        // A linear interpolator keeps the icon's rotation at an even rate.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.set_rotation);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        iv.startAnimation(operatingAnim);

        initLocation();

        mGroupAlarm = (FrameLayout)mViewContent.findViewById(R.id.group_alarm);
        mBtnAlarm = (Button)mGroupAlarm.findViewById(R.id.btn_alarm);
        mBtnAlarm.setOnClickListener(this);
        // The alarm starts off and dimmed each time the view is built, and its group is hidden.
        mAlarm = false;
        mGroupAlarm.setAlpha(0.3f);
        mGroupAlarm.setVisibility(View.INVISIBLE);

        CWUtils.applyFontToButton(getActivity(), mViewContent, "font/normal.otf");
        startTimer();
        if(isFirstShow) {
            isFirstShow = false;
            startSpeedAnimation();
        }

        // Auto-connect scans only when it is enabled and no device is current.
        if(mEnableAutoConnec) {
            if (getCurrentDeviceInfo() == null) {
                initBle();
            }
        }

        return mViewContent;
    }

    /**
     * Asks for device state once, 500 ms after the call; the reply reaches onDataResponse, which
     * posts 200001 to refresh the views. A timer already held is left alone, so repeated calls do
     * not stack.
     */
    public void startTimer(){
        if(mUpdateTimer == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if(getBleService() != null && getCurrentDeviceInfo() != null) {
                        getBleService().getDeviceState(getCurrentDeviceInfo());
                    }
                }
            };
            mUpdateTimer = new Timer(true);
            mUpdateTimer.schedule(task, 500);
        }
    }

    /**
     * Cancelling drops the pending request, and nulling lets startTimer create a new one.
     */
    public void stopTimer(){
        if(mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    /**
     * Writes the latest car data into every dashboard view; it is reached through mHandler, so it
     * runs on the handler's thread.
     */
    public void updateData(){
        CarData car = getCarData();
        // Both percents are capped at 1 so a bar never grows past full length. Example: powerLeft
        // 150 gives 1.0 and a label of 350; rotationalSpeed 64 gives 0.5 and a label of 448.
        float powerPercent = car.powerLeft / 100f;
        float rotationPercent = car.rotationalSpeed / 128f;

        if(powerPercent > 1.0f)
            powerPercent = 1.0f;
        if(rotationPercent > 1.0f)
            rotationPercent = 1.0f;

        setupLeftProgress(powerPercent, (int)(350 * powerPercent));

        setupRightProgress(rotationPercent, car.rotationalSpeed * 7);

        // The cast binds before %, so whole units wrap at 100, while the second field takes the
        // two digits after the point. Example: 23.456 shows "23" and ".45", and 123.4 shows "23".
        int speedInt = (int)car.runningSpeed % 100;
        mSpeedInt.setText(String.format("%02d", speedInt));
        int speedDot = (int)(car.runningSpeed * 100 % 100);
        mSpeedDot.setText("." + String.format("%02d", speedDot));

        mTextTemperature.setText("" + car.temperature);

        // With one decimal, 12345 shows as "12.3".
        mTextMiles.setText(String.format("%.1f",car.totalMileage / 1000f));

        mTextBattery.setText("" + car.battery + "%");

        // The button label follows the link status on every refresh.
        if(getStatus() == ConnectionStatus.CONNECTED){
            mBtnConn.setText(R.string.connected);
        } else {
            mBtnConn.setText(R.string.disconnected);
        }
        if(mAlarm) {
            // The warning opens at 25 or above, once. Its timer keeps it open until the speed
            // drops to 20 or below, or the link is lost.
            if (car.runningSpeed >= WARN_SPEED_VALUE && !isShowingSpeedWarn) {
                showSpeedWarnAnimation();
            }
        }
    }

    /**
     * Scales the track width by the battery percent and moves the arrow to the end of the fill.
     * Example: a 400 px track at 75 gives a 300 px fill with the arrow at x 300. Before the track
     * is measured the length is 0 and the fill is empty.
     */
    private void updateBatteryProgress(){
        CarData car = getCarData();
        float len = mBatteryProgressLen * car.battery / 100f;
        mBatteryProgress.getLayoutParams().width = (int)len;
        mBatteryProgress.requestLayout();
        mBatteryArrow.setX(len);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onHomeFragmentInteraction(uri);
        }
    }

    /**
     * Fails at once when the host activity does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Restarts the state request and, when already linked, also asks for device info so the values
     * are fresh on return.
     */
    @Override
    public void onResume(){
        super.onResume();
        startTimer();
        if(getStatus() == ConnectionStatus.CONNECTED){
            DeviceInfo deviceInfo = getMainApplication().getCurrentDeviceInfo();
            getBleService().getDeviceInfo(deviceInfo);
        }
    }

    /**
     * Drops the pending state request while the fragment is not in front.
     */
    @Override
    public void onPause(){
        super.onPause();
        stopTimer();
    }

    /**
     * Both branches request device info; only the second also moves a running update forward.
     */
    @Override
    public void onConnected() {
        CWUtils.Log("#####onConnected in HomeFragment()");
        Toast.makeText(getActivity(),"Car Connected",Toast.LENGTH_LONG).show();
        // An auto-connect started by onScanBle is handled once, then the flag is cleared.
        if (mEnableAutoConnec && mAutoConnect) {
            mAutoConnect = false;
            DeviceInfo deviceInfo = getMainApplication().getCurrentDeviceInfo();
            getBleService().getDeviceInfo(deviceInfo);
        } else {
            DeviceInfo deviceInfo = getMainApplication().getCurrentDeviceInfo();
            getBleService().getDeviceInfo(deviceInfo);

            if(mIsUpdating){
                // Connect_Device_Again is set when Restart_Target is acknowledged; the next
                // connect resumes the update with the erase step.
                if(mCurStep == UpdateSteps.Connect_Device_Again ){
                    mCurStep = UpdateSteps.Send_Cmd_Erase_Flash;
                    SendCmd(mCurStep);
                }else if(mCurStep == UpdateSteps.Send_Cmd_Restart_Target_Again) {
                    if (mRepeatTimer != null) {
                        mRepeatTimer.cancel();
                        mRepeatTimer = null;
                    }
                    mIsUpdating = false;
                    mCurStep = UpdateSteps.Connect_Device;
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(getActivity(),"Car Disconnected",Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the per-update state, loads the image and picks the first step. A device whose
     * firmware version contains "BOOT" goes straight to erasing; any other is first told to enter
     * update mode and restart. The send counters and the interval carry over from earlier updates.
     */
    private void BeginUpdateFirmware(){
        mCurBinIndex = 0;
        mTrendFlag = 0;
        mStopAdjust = false;
        mBinData = CWUtils.getBinByte(getActivity(), "EB_DFU_Release_Target__.bin");
        mIsUpdating = true;

        if(getCurrentDeviceInfo().getFirewareVersion().contains("BOOT"))
        {
            mCurStep = UpdateSteps.Send_Cmd_Erase_Flash;
        }else {
            mCurStep = UpdateSteps.Send_Cmd_Set_Enter_UpdateMode;
        }
        CWUtils.Log("###############BeginUpdateFirmware()");
        SendCmd(mCurStep);
    }

    /**
     * Builds the frame for a step, sends it as a through command and arms the resend timer. Calls
     * made while a command still waits are dropped, so a step sends no new frame until the reply
     * to the last one.
     */
    public void SendCmd(UpdateSteps step){
        if(!hasSentCmd) {
        hasSentCmd = true;
        String through = null;

            switch (step){
                case Send_Cmd_Set_Enter_UpdateMode:
                    through = MakeCommandStr(Command.Cmd_Set_Enter_UpdateMode_Flag, 0);
                    break;
                case Send_Cmd_Restart_Target:
                    through = MakeCommandStr(Command.Cmd_Restart_Target, 0);
                    break;
                case Send_Cmd_Erase_Flash:
                    // The erase step passes a fixed value that MakeCommandStr stores in bytes 4 to
                    // 7.
                    through = MakeCommandStr(Command.Cmd_Erase_Flash, -86L);
                    break;
                case Send_Start_Update:
                    through = MakeCommandStr(Command.Cmd_Start_Update, 0);
                    break;
                case Send_Updating_Flash:
                    through = MakeCommandStr(Command.Cmd_Updating_Flash, 0);
                    break;
                case Send_Cmd_Set_Successful_Flag:
                    through = MakeCommandStr(Command.Cmd_Set_Successful_Flag, 0);
                    break;
                case Send_Cmd_End_Update:
                    through = MakeCommandStr(Command.Cmd_End_Update, 0);
                    break;
                case Send_Cmd_Restart_Target_Again:
                    through = MakeCommandStr(Command.Cmd_Restart_Target, 0);
                    break;
            }
        CWUtils.Log("############SendCmd():"+through);
        DeviceInfo devInfo = getCurrentDeviceInfo();
        getBleService().setThrough(devInfo, through);
        // Kept so the resend timer and the Wait button can send the same text again.
        repeatThrough = through;
        // Per-command resend count, logged by the timer.
        mRepeatCmdTimes = 0;
        startThroughTimer();
        }
    }

    /**
     * Tunes the interval, then either gives up or arms a one-second resend. Each resend calls this
     * method again, so a command repeats every second until onDataResponse cancels the timer. The
     * first send and every resend count in wholeSendTimes; only resends count in wholeRepeatTimes.
     */
    public void startThroughTimer(){
        AdjustSendPackageIntervalTime();
        // Above 145 ms the interval goes back to 40 and mHandler shows the dialog that ends the
        // update; no resend is armed in this case.
        if(ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME > 145){
            ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME = 40;
            mHandler.sendEmptyMessage(5000000);//Message: Please use other phone(or other bluetooth device)
        }else {
            CWUtils.Log("########## enter startThroughTimer()");
            wholeSendTimes += 1;
            TimerTask task = new TimerTask() {
                public void run() {
                    CWUtils.Log("########## excute startThroughTimer(): repeat times:" + ++mRepeatCmdTimes);
                    wholeRepeatTimes += 1;
                    // The fired timer is dropped without a cancel call so the recursive call below
                    // can create a new one.
                    if (mRepeatTimer != null) {
                        mRepeatTimer = null;
                    }
                    DeviceInfo devInfo = getCurrentDeviceInfo();
                    getBleService().setThrough(devInfo, repeatThrough);
                    startThroughTimer();
                }
            };
            // If a timer is still pending no second one is made, although the send was already
            // counted.
            if (mRepeatTimer == null) {
                mRepeatTimer = new Timer(true);
                mRepeatTimer.schedule(task, 1000);
            }
        }
    }

    /**
     * Reads the next image index from a through reply. Hex characters 8 to 15 are bytes 4 to 7,
     * least significant first, and 32 is added for one chunk of data. Example: "20000000" at that
     * place gives 0x20 = 32, so the next index is 64. Short or non-hex text gives -1.
     */
    private static long parseNextBinIndex(String through){
        if(through == null || through.length() < 16){
            return -1;
        }
        try {
            long msb = Integer.parseInt(through.substring(14, 16), 16);
            long byte2 = Integer.parseInt(through.substring(12, 14), 16);
            long byte1 = Integer.parseInt(through.substring(10, 12), 16);
            long lsb = Integer.parseInt(through.substring(8, 10), 16);
            // Integer.parseInt accepts a sign, so a piece such as "-1" parses as negative; such a
            // piece is rejected here.
            if(msb < 0 || byte2 < 0 || byte1 < 0 || lsb < 0){
                return -1;
            }
            // The parts are long, so shifting the top byte by 24 cannot turn the result negative.
            return (msb << 24) + (byte2 << 16) + (byte1 << 8) + lsb + 32;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Moves the shared interval by the resend ratio, with a lower threshold and a smaller step
     * once more sends are counted. Example: 30 sends with 7 repeats is a ratio of about 0.23,
     * above 0.2, so the interval rises by 10. At 5 sends or fewer nothing changes; above 100 it
     * always moves by 5, up or down.
     */
    public void AdjustSendPackageIntervalTime(){
        int adjustVal = 0;
        if(wholeSendTimes > 100 ){
            if(wholeRepeatTimes / (float) wholeSendTimes > 0.05f){
                adjustVal += 5;
            }else{
                adjustVal -= 5;
            }
        }else if(wholeSendTimes > 50 ){
            if(wholeRepeatTimes / (float) wholeSendTimes > 0.1){
                adjustVal += 10;
            }
        }else if(wholeSendTimes > 20 ){
            if(wholeRepeatTimes / (float) wholeSendTimes > 0.2){
                adjustVal += 10;
            }
        }else if(wholeSendTimes > 10) {
            if (wholeRepeatTimes / (float) wholeSendTimes > 0.4) {
                adjustVal += 10;
            }
        }else if(wholeSendTimes > 5) {
            if (wholeRepeatTimes / (float) wholeSendTimes > 0.5) {
                adjustVal += 10;
            }
        }

        // Any change restarts the count, so each decision uses a fresh sample.
        if(adjustVal != 0){
            wholeSendTimes = 0;
            wholeRepeatTimes = 0;
            if(!mStopAdjust) {
                ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME += adjustVal;
            }
            // A rise that follows a fall sets mStopAdjust. The rise itself is still applied
            // because this check comes after it, and from then on the interval stays put.
            if(!mStopAdjust && mTrendFlag < 0 && adjustVal > 0){
                mStopAdjust = true;
            }
            if(adjustVal < 0){
                mTrendFlag = -1;
            }else if(adjustVal > 0){
                mTrendFlag = 1;
            }

            CWUtils.Log("@@@@@@######Change SEND_PACKAGE_INTERVAL_MILLITIME from " + (ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME-adjustVal) + " to " + ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME );
        }

    }

    /**
     * OK ends the update: resending stops and the step returns to the start.
     */
    public void ShowChangePhone(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Use another phone and have a try.");
        builder.setTitle(R.string.cannot_update);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRepeatTimer != null) {
                    mRepeatTimer.cancel();
                    mRepeatTimer = null;
                }
                mIsUpdating = false;
                mCurStep = UpdateSteps.Connect_Device;
            }
        });

        builder.create().show();
    }

    /**
     * Offers to restart the whole update or to keep waiting for the current command.
     */
    public void ShowUpdateError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Try to update again?");
        builder.setTitle(R.string.cannot_update);

        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRepeatTimer != null) {
                    mRepeatTimer.cancel();
                    mRepeatTimer = null;
                }
                mIsUpdating = false;
                mCurStep = UpdateSteps.Connect_Device;

                // Starts over from the start of the image; hasSentCmd is already false because the
                // failing reply cleared it.
                BeginUpdateFirmware();
            }
        });

        builder.setNegativeButton("Wait", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Wait sends the last frame once more and re-arms resending; the extra send counts
                // as a repeat.
                wholeRepeatTimes += 1;
                if (mRepeatTimer != null) {
                    mRepeatTimer = null;
                }
                DeviceInfo devInfo = getCurrentDeviceInfo();
                getBleService().setThrough(devInfo, repeatThrough);
                startThroughTimer();

            }
        });

        builder.create().show();
    }

    /**
     * Builds a 41-byte frame as 82 lowercase hex characters. Byte 0 is 2 and byte 1 the command
     * code. Bytes 4 to 7 hold a little-endian size or address, bytes 8 to 39 up to 32 image bytes,
     * and byte 40 CWUtils.getCheckNum of the frame. Start_Update and Updating_Flash also change
     * update state, so each call has effects beyond the returned text.
     */
    public String MakeCommandStr(Command cmd, long value){
        int[] cmdByte = new int[41];
        cmdByte[0] = 0x02;
        switch (cmd){
            case Cmd_Nop:
                cmdByte[1] = 0x00;
                break;
            case Cmd_Start_Update:{
                // Starting resets the image position and the running checksum.
                mCurBinIndex = 0;
                wholeCheckSum = 0;
                lastSummedIndex = -1;
                cmdByte[1] = 0x01;
                int size = mBinData.length;
                // Example: a size of 0x00012345 puts 45, 23, 01 and 00 in bytes 4 to 7.
                cmdByte[7] = (size & 0xff000000) >> 24;
                cmdByte[6] = (size & 0x00ff0000) >> 16;
                cmdByte[5] = (size & 0x0000ff00) >> 8;
                cmdByte[4] = (size & 0x000000ff);
                break;
                }
            case Cmd_Updating_Flash:{
                cmdByte[1] = 0x02;
                int address = mCurBinIndex;
                cmdByte[7] = (address & 0xff000000) >> 24;
                cmdByte[6] = (address & 0x00ff0000) >> 16;
                cmdByte[5] = (address & 0x0000ff00) >> 8;
                cmdByte[4] = (address & 0x000000ff);
                int j = 0;
                // Copies image bytes from offset mCurBinIndex + 16 and stops at the end of the
                // image, so the last frame may carry fewer than 32 bytes, with zeros after them.
                // Example: a 1000-byte image at index 960 copies 24 bytes and leaves 8 zeros.
                for(int i = 8; i < 40; i++){
                    if(mCurBinIndex + j >= mBinData.length - 16)
                        break;
                    // Image bytes are signed, so a byte of -1 is stored as -1; the hex step below
                    // masks it to "ff".
                    cmdByte[i] = mBinData[mCurBinIndex + j + 16];
                    j++;
                }

                break;
                }
            case Cmd_End_Update:
                CWUtils.Log("^^^^^^^^^^^^^^^whole checksum:"+wholeCheckSum);
                cmdByte[1] = 0x03;
                break;
            case Cmd_Set_Successful_Flag:
                cmdByte[1] = 0x04;
                break;
            case Cmd_Restart_Target:
                cmdByte[1] = 0x05;
                break;
            case Cmd_Read_Flash: {
                cmdByte[1] = 0x06;
                int readAddr = (int)value;
                // Shifting and then masking keeps each slot in 0 to 255 for any address.
                cmdByte[7] = (readAddr >> 24) & 0xFF;
                cmdByte[6] = (readAddr >> 16) & 0xFF;
                cmdByte[5] = (readAddr >> 8) & 0xFF;
                cmdByte[4] = readAddr & 0xFF;
                break;
            }
            case Cmd_Erase_Flash:{
                cmdByte[1] = 0x07;
                long eraseAddr = value;
                // The long is shifted and masked one byte at a time, so a negative value is stored
                // as its two's complement bytes.
                cmdByte[7] = (int)(eraseAddr >> 24) & 0xFF;
                cmdByte[6] = (int)(eraseAddr >> 16) & 0xFF;
                cmdByte[5] = (int)(eraseAddr >> 8) & 0xFF;
                cmdByte[4] = (int)eraseAddr & 0xFF;
                break;
            }
            case Cmd_Set_Enter_UpdateMode_Flag:
                cmdByte[1] = 0x08;
                break;
            case Cmd_Get_SystemInfo:
                cmdByte[1] = 0x09;
                break;
        }

        // The checksum is taken over the frame while byte 40 is still 0.
        cmdByte[40] = CWUtils.getCheckNum(cmdByte);

        // Adds a data frame to the running checksum only when its index differs from the last one
        // counted. This keeps a chunk from being counted twice if the same index is built again.
        // Cmd_Start_Update sets lastSummedIndex to -1 so that index 0 is counted.
        if(cmd == Command.Cmd_Updating_Flash && lastSummedIndex != mCurBinIndex){
            lastSummedIndex = mCurBinIndex;
            wholeCheckSum = CWUtils.getCheckNum(cmdByte, wholeCheckSum);
            CWUtils.Log("^^^^^^^^^^^^^^^whole checksum:"+wholeCheckSum);
        }
        // Each value is split into its high and low nibble, high first, so every slot gives
        // exactly two characters. Example: 0x02 gives "02" and 0xab gives "ab".
        StringBuilder cmdStr = new StringBuilder();
        for(int i = 0; i < cmdByte.length; i++){
            int b1 = cmdByte[i] & 0x0f;
            int b2 = (cmdByte[i] & 0xf0) >> 4;
            if(b2 >= 0 && b2 <= 9){
                cmdStr.append(b2);
            }else if(b2 == 10){
                cmdStr.append("a");
            }else if(b2 == 11){
                cmdStr.append("b");
            }else if(b2 == 12){
                cmdStr.append("c");
            }else if(b2 == 13){
                cmdStr.append("d");
            }else if(b2 == 14){
                cmdStr.append("e");
            }else if(b2 == 15){
                cmdStr.append("f");
            }
            if(b1 >= 0 && b1 <= 9){
                cmdStr.append(b1);
            }else if(b1 == 10){
                cmdStr.append("a");
            }else if(b1 == 11){
                cmdStr.append("b");
            }else if(b1 == 12){
                cmdStr.append("c");
            }else if(b1 == 13){
                cmdStr.append("d");
            }else if(b1 == 14){
                cmdStr.append("e");
            }else if(b1 == 15){
                cmdStr.append("f");
            }
        }
        CWUtils.Log("$$$$$$$$$$$$ MakeCommandStr:" + cmdStr.toString());
        return cmdStr.toString();
    }

    /**
     * State replies only post 200001 so the views refresh on the handler thread; through replies
     * drive the update steps.
     */
    @Override
    public void onDataResponse(DeviceInfo deviceInfo) {
        switch (deviceInfo.getResponseCode()) {
            case ContentUtils.COMMAND_GET_DEVICE_STATE:{
                CWUtils.Log("@@@onDataResponse");
                mHandler.sendEmptyMessage(200001);
                break;
            }
            case ContentUtils.COMMAND_THROUGH:{
                // Clearing the flag and stopping the resend timer first lets the step chosen below
                // send at once.
                hasSentCmd = false;
                if(mRepeatTimer != null){
                    mRepeatTimer.cancel();
                    mRepeatTimer = null;
                }

                CWUtils.Log("############response:{curstep:"+mCurStep +  " result:" + deviceInfo.getResult() + " through excute result:" +deviceInfo.getThroughExcuteResult() + "}" );

                // A step advances only when both the service result and the device's through
                // result report success.
                if(deviceInfo.getResult() == ContentUtils.RESPONSE_RESULT_CODE_SUCCESS && deviceInfo.getThroughExcuteResult() == 0) {
                        if (mCurStep == UpdateSteps.Send_Cmd_Set_Enter_UpdateMode) {
                            mCurStep = UpdateSteps.Send_Cmd_Restart_Target;
                            SendCmd(mCurStep);
                        } else if (mCurStep == UpdateSteps.Send_Cmd_Restart_Target) {
                            // No frame is sent here; the update resumes in onConnected when the
                            // link comes back.
                            mCurStep = UpdateSteps.Connect_Device_Again;
                        } else if (mCurStep == UpdateSteps.Send_Cmd_Erase_Flash) {
                            mCurStep = UpdateSteps.Send_Start_Update;
                            SendCmd(mCurStep);
                        } else if (mCurStep == UpdateSteps.Send_Start_Update) {
                            mCurStep = UpdateSteps.Send_Updating_Flash;
                            SendCmd(mCurStep);
                        } else if (mCurStep == UpdateSteps.Send_Updating_Flash) {
                            boolean finishData = false;
                            // Checked against the index already sent; the reply's index is read
                            // only while more data remains.
                            if (mCurBinIndex >= mBinData.length - 16) {
                                finishData = true;
                            }

                            if (!finishData) {
                                // get LastIndex as a part of SendCmd() parameter
                                String through = deviceInfo.getThroughInfo();
                                long nextIndex = parseNextBinIndex(through);
                                // An unreadable reply or an index past the image length brings up
                                // the error dialog. Example: a reply carrying address 64 moves the
                                // position to 96.
                                if (nextIndex < 0 || nextIndex > mBinData.length) {
                                    mHandler.sendEmptyMessage(5000001);//Message: program error, try again
                                } else {
                                    mCurBinIndex = (int) nextIndex;

                                    SendCmd(mCurStep);
                                }
                            } else {
                                mCurStep = UpdateSteps.Send_Cmd_Set_Successful_Flag;
                                SendCmd(mCurStep);
                            }
                        } else if (mCurStep == UpdateSteps.Send_Cmd_Set_Successful_Flag) {
                            mCurStep = UpdateSteps.Send_Cmd_End_Update;
                            SendCmd(mCurStep);
                        } else if (mCurStep == UpdateSteps.Send_Cmd_End_Update) {
                            mCurStep = UpdateSteps.Send_Cmd_Restart_Target_Again;
                            SendCmd(mCurStep);
                        } else if(mCurStep == UpdateSteps.Send_Cmd_Restart_Target_Again ){
                            mIsUpdating = false;
                            mCurStep = UpdateSteps.Connect_Device;
                        }
                }else if(deviceInfo.getThroughExcuteResult() != 0){
                    mHandler.sendEmptyMessage(5000001);//Message: program error, try again
                }
                break;
            }
        }
    }

    /**
     * When linked the connection button opens the disconnect dialog, otherwise the device list.
     * The alarm button toggles mAlarm and dims its group while the alarm is off.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_connection:
                if(getStatus() == ConnectionStatus.CONNECTED){
                    CWUtils.Log("Connected");
                    showDialog();
                }else{
                    CWUtils.Log("NotConnected");
                    Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(intent, Constants.REQUEST_CONNECTION);
                }
                break;
            case R.id.btn_alarm:
                if(!mAlarm) {
                    mAlarm = true;
                    mGroupAlarm.setAlpha(1.0f);
                }else{
                    mAlarm = false;
                    mGroupAlarm.setAlpha(0.3f);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CONNECTION is the request code used when opening DeviceListActivity from the
        // connection button.
        if (requestCode == Constants.REQUEST_CONNECTION) {
            // Refreshes the label after returning from the device list, since the link may have
            // changed there.
            if(getStatus() == ConnectionStatus.CONNECTED){
                mBtnConn.setText(R.string.connected);
            }else{
                mBtnConn.setText(R.string.disconnected);
            }
        }
    }

    /**
     * 定位初始化
     */
    public void initLocation(){
        // A view made again replaces the client of the last one.
        if(locationClient != null){
            locationClient.onDestroy();
        }
        //初始化client
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位监听
        locationClient.setLocationListener(this);
        // 设置是否返回地址信息（默认返回地址信息）
        locationOption.setNeedAddress(true);
        // 设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(true);
        // Requests a fix every 10000 ms.
        locationOption.setInterval(10000L);
        locationClient.setLocationOption(locationOption);

        locationClient.startLocation();
        // MSG_LOCATION_START shows the "locating" text until the first fix arrives.
        mHandler.sendEmptyMessage(Constants.MSG_LOCATION_START);
    }

    /**
     * Sets the power bar to percent times bar length plus the bottom margin; the label group also
     * adds 0.63 of its first height. Example: a 480 bar at 0.5, a margin of 45 and a label height
     * of 100 give a bar of 285 and a group of 348.
     */
    private void setupLeftProgress(float powerPercent, int value){
        mGroupPower.getLayoutParams().height = (int)(mSpeedProgressLen * powerPercent +
                CWUtils.getHeight(mSpeedBottomMargin) + mGroupPowerHeight * 0.63);
        mGroupPower.requestLayout();
        FrameLayout l = (FrameLayout) mGroupSpeed.findViewById(R.id.progress_left);
        l.getLayoutParams().height = (int)(mSpeedProgressLen * powerPercent +
                CWUtils.getHeight(mSpeedBottomMargin));
        l.requestLayout();
        mTextPower.setText("" + value);
    }

    /**
     * Same sizing as setupLeftProgress for the rotation bar and its label group, also using
     * mGroupPowerHeight.
     */
    private void setupRightProgress(float rotationPercent, int value){
        mGroupRotation.getLayoutParams().height = (int)(mSpeedProgressLen * rotationPercent +
                CWUtils.getHeight(mSpeedBottomMargin) + mGroupPowerHeight * 0.63);
        mGroupRotation.requestLayout();
        FrameLayout r = (FrameLayout) mGroupSpeed.findViewById(R.id.progress_right);
        r.getLayoutParams().height = (int)(mSpeedProgressLen * rotationPercent +
                CWUtils.getHeight(mSpeedBottomMargin));
        r.requestLayout();
        mTextRotation.setText("" + value);
    }

    /**
     * Fixes are handed to mHandler so the text is set on its thread; null fixes are dropped.
     */
    @Override
    public void onLocationChanged(AMapLocation loc) {
        if(loc != null){
            Message msg = mHandler.obtainMessage();
            msg.obj = loc;
            msg.what = Constants.MSG_LOCATION_FINISH;
            mHandler.sendMessage(msg);
        }
    }

    /*
     * 获取当前location信息
     */
    Handler mHandler = new Handler(){
        // Timers and callbacks in this class route their view changes through these message codes,
        // and each code is one job.
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // 开始定位
                case Constants.MSG_LOCATION_START:
                    mTextLocation.setText(R.string.locatestart);
                    break;
                // 定位完成
                case Constants.MSG_LOCATION_FINISH:
                    AMapLocation loc = (AMapLocation)msg.obj;
                    String result = loc.getAddress();
                    // Address and coordinates go into static Constants fields, so they outlive
                    // this fragment.
                    Constants.location = loc.getAddress();
                    Constants.localLatitude = loc.getLatitude();
                    Constants.localLongitude = loc.getLongitude();
                    mTextLocation.setText(result);
                    Log.i("############","latitude="+loc.getLatitude()+" longtitude="+loc.getLongitude()+"country="+loc.getCountry());
                    Log.i("############","address="+loc.getAddress());
                    // An empty country leaves the last known one in place.
                    if(loc.getCountry() != null && !loc.getCountry().isEmpty()){
                        LocalConfig.country = loc.getCountry();
                    }
                    break;
                // 停止定位
                case Constants.MSG_LOCATION_STOP:
                    mTextLocation.setText(R.string.locateend);
                    break;
                case 200001:{
                    // Refreshes only while linked, so the last values stay on screen after a
                    // disconnect.
                    if(getStatus() == ConnectionStatus.CONNECTED) {
                        CWUtils.Log("########### Repeat once:"+HomeFragment.this);
                        updateData();
                        updateBatteryProgress();
                    }
                    break;}
                case 300000:{
                    // The start-up sweep climbs one step per 40 ms tick to 35, then falls, and
                    // stops the timer once it drops below 0. That takes 71 ticks, the last about
                    // 2.95 s after scheduling.
                    mSpeedNum += mPlusNum;
                    if(mSpeedNum < 0){
                        mSpeedTimer.cancel();
                        break;
                    }
                    // Both speed fields show the same counter; for example, 12 shows "12" and
                    // ".12".
                    mSpeedInt.setText(String.format("%02d", mSpeedNum % 100));
                    mSpeedDot.setText("." + String.format("%02d", mSpeedNum % 100));
                    // The bars scale with counter / 35, so at 35 they are full and the labels read
                    // 350 and 400.
                    float powerPercent = mSpeedNum / 35f;
                    setupLeftProgress(powerPercent, (int)(powerPercent * 350));
                    float rotationPercent = mSpeedNum / 35f;
                    setupRightProgress(rotationPercent, (int)(rotationPercent * 400));

                    if(mSpeedNum >= 35){
                        mPlusNum = -1;
                    }
                    break;}
                case 400000:
                    updateData();
                    break;
                case 5000000:
                    ShowChangePhone();
                    break;
                case 5000001:{
                    ShowUpdateError();
                    break;}
                // Measures the battery track again and redraws the fill, for when its width
                // changes after the first layout.
                case 123456:
                    mBatteryProgressLen = mGroupBattery.findViewById(R.id.progress_battery_bg)
                            .getWidth();
                    updateBatteryProgress();
                    break;
            }
        }
    };

    //销毁定位
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(locationClient != null){
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // Stops the device-state, resend and warning timers (closing an open warning). The
        // location client is released above so it stops delivering fixes to this fragment.
        if(mUpdateTimer != null){
            mUpdateTimer.cancel();
        }
        if(mRepeatTimer != null){
            mRepeatTimer.cancel();
            mRepeatTimer = null;
        }
        if(showSpeedWarnTimer != null){
            showSpeedWarnTimer.cancel();
            if(isShowingSpeedWarn){
                isShowingSpeedWarn = false;
                MainSlidingActivity.instance.closeSpeedWarn();
            }
        }
    }

    /**
     * +1 while the sweep climbs, -1 once it reaches 35.
     */
    private int mPlusNum = 1;
    public void startSpeedAnimation(){
        TimerTask task = new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(300000);
            }
        };
        mSpeedTimer = new Timer(true);
        // Daemon timer with its first tick at 150 ms, then every 40 ms until message 300000
        // cancels it.
        mSpeedTimer.schedule(task, 150, 40);
    }

    /**
     * Yes disconnects and No closes; the neutral button starts a firmware update on the linked
     * device.
     */
    protected void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.disconnect_des) + " " +
                getCurrentDeviceInfo().getDeviceName() + "?");
        builder.setTitle(R.string.disconnect_tips);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                disconnectDevice();
                mBtnConn.setText(R.string.disconnected);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.update_firmware, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BeginUpdateFirmware();
            }
        });

        builder.create().show();
    }

    Timer showSpeedWarnTimer;
    /**
     * Opens the warning on the host activity and checks at once, then every second, whether to
     * keep it open.
     */
    public void showSpeedWarnAnimation(){
        isShowingSpeedWarn = true;
        MainSlidingActivity.instance.openSpeedWarn();
        TimerTask task = new TimerTask() {
            public void run() {
                if(getStatus() == ConnectionStatus.CONNECTED){
                    CarData car = getCarData();
                    if(car.runningSpeed > (WARN_SPEED_VALUE - 5)){
                        isShowingSpeedWarn = true;
                    }else{
                        isShowingSpeedWarn = false;
                        MainSlidingActivity.instance.closeSpeedWarn();
                        showSpeedWarnTimer.cancel();
                    }
                }else{
                    isShowingSpeedWarn = false;
                    MainSlidingActivity.instance.closeSpeedWarn();
                    showSpeedWarnTimer.cancel();
                }
            }
        };
        showSpeedWarnTimer = new Timer(true);
        showSpeedWarnTimer.schedule(task, 0, 1000);
    }
    /**
     * Volatile because the warning timer thread writes it and updateData reads it on the handler
     * thread.
     */
    private volatile boolean isShowingSpeedWarn = false;
    /**
     * Placed at the end of the battery fill by updateBatteryProgress.
     */
    private View mBatteryArrow;


    /**
     * 初始化蓝牙服务
     */
    private void initBle() {

        // This fragment is registered for scan events before any scan starts, so onScanBle
        // receives every result.
        getBleService().initBleKey(getActivity());
        // register call back
        getBleService().setBleScanListener(this);
        // Unavailable states are only logged; whether a scan starts depends only on getting an
        // adapter.
        int bleState = getBleService().getBleState();
        bluetoothAdapter = getBleService().getBleAdapter();
        if (bleState == BLEUtils.STATUS_BLE_NOT_AVAILABLE) {
            L.d("BLEUtils.STATUS_BLE_NOT_AVAILABLE");
        }
        else if (bleState == BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE) {
            L.d("BLEUtils.STATUS_BLUETOOTH_NOT_AVAILABLE");
        }
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                getBleService().startScan(bluetoothAdapter, SCAN_PERIOD, false);
            } else {
                // When Bluetooth is off it is switched on and the scan starts with its last flag
                // true.
                bluetoothAdapter.enable();
                getBleService()
                        .startScan(bluetoothAdapter, SCAN_PERIOD, true);

            }
        }
    }

    /**
     * Scan length passed to startScan.
     */
    private static final int SCAN_PERIOD = 10000;
    private BluetoothAdapter bluetoothAdapter = null;

    @Override
    public void onBleScanStart() {

    }

    @Override
    public void onBleScanStop() {

    }

    @Override
    public void onBleScanFinish() {

    }

    /**
     * When a scanned address equals the last connected one, ignoring case, registers the device as
     * current, stops scanning and connects unless its info is already loaded.
     */
    @Override
    public void onScanBle(BluetoothDevice device, int rssi) {
        if(mEnableAutoConnec) {
            String lastAddress = CWUtils.getLastConnAddress();

            if (device.getAddress().equalsIgnoreCase(lastAddress)) {
                DeviceInfo deviceInfo = new DeviceInfo(true);
                deviceInfo.setRssi(rssi);
                deviceInfo.setDeviceName(device.getName());
                deviceInfo.setMacAddress(device.getAddress());
                deviceInfo.getBleManager().initialize(getActivity());
                deviceInfo.getBleManager()
                        .setManagerListener(getBleService());
                MainApplication.getInstance().addDeviceInfo(deviceInfo);
                getBleService().stopScan();
                MainApplication.getInstance().setCurrentAddress(deviceInfo.getMacAddress());
                if (!deviceInfo.isGetInfo()) {
                    // Marks the connect as automatic so onConnected takes its first branch.
                    mAutoConnect = true;
                    getBleService().connectDevice(deviceInfo);
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI passed to onButtonPressed.
         */
        public void onHomeFragmentInteraction(Uri uri);
    }

}
