/*
 * Runs an animated health check for a connected car: a click starts four row checks (battery,
 * motor, circuit, driver) chained through animation end callbacks, a Timer-driven percentage
 * counter and a repeating scan sweep over a car image, all timed to about 8000 ms. Each row shows
 * a yes or no mark from getCarHealth() when its 2000 ms animation ends, and the detail group
 * appears after the last row only if any flag is false. Global layout listeners record the first
 * positions and sizes of the scan and car views, and resetScan restores them before each run.
 * mDetecting blocks a new run until the Handler counter reaches 8000.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renretro.coswheelcar.fragment.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link BaseFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HealthFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HealthFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HealthFragment extends BaseFragment implements View.OnClickListener{
    private Button mBtnDetect;
    /**
     * Elapsed detection time in milliseconds. It grows by 200 on each Handler message,
     * resetDetection sets it back to 0, and 8000 ends the run.
     */
    private int mUpdateCounting = 0;
    /**
     * Set from startDetecting until the Handler sees the counter reach 8000. onClick refuses to
     * start a run while it is set.
     */
    private boolean mDetecting = false;
    /**
     * Full width of the not-connected mask, measured in startDetecting. The connected mask is
     * widened to a fraction of this value as the counter advances.
     */
    private int mDetectWidth;
    /**
     * Width of the battery row's bg view, measured in startDetecting and used as the target width
     * for every row's progress animation.
     */
    private int mProgressWidth;

    private View mGroupBattery,mGroupMotor,mGroupCircuit,mGroupDriver,mGroupDetail;
    private View mConnMask;
    private View mNotConnMask;
    private View mScanView;
    private View mScanArrow;
    /**
     * Start positions and width, captured once by global layout listeners. They stay 0 until the
     * first layout pass.
     */
    private float mScanViewStartX;
    private float mScanViewStartY;
    private float mScanArrowStartX;
    private float mScanArrowStartY;
    private float mScanViewLen;
    private OnFragmentInteractionListener mListener;
    private Timer mUpdateTimer;

    private View mViewContent;
    private View mCarProgressView;
    private ImageView mCarRealImage;

    /**
     * Car scan view size from its first layout. resetScan restores it, and startScan grows the
     * height toward 80% of it.
     */
    private int mCarHeight = 0;
    private int mCarWidth = 0;

    /**
     * Both arguments are ignored, and a plain new instance is returned with no arguments bundle.
     */
    public static HealthFragment newInstance(String param1, String param2) {
        return new HealthFragment();
    }

    public HealthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Inflates layout_detect, fills the four included check rows with their icon and label, styles
     * the button by connection status and registers one-shot layout listeners. Each row include is
     * expected to hold img, text_type, bg, progress, detect_yes and detect_no views, which later
     * methods look up by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mViewContent = inflater.inflate(R.layout.layout_detect, container, false);
        mBtnDetect = (Button)mViewContent.findViewById(R.id.btn_detect);
        mBtnDetect.setOnClickListener(this);

        mGroupBattery = mViewContent.findViewById(R.id.include_detect_battery);
        ((ImageView)mGroupBattery.findViewById(R.id.img)).setImageResource(R.drawable.jiance_1);
        ((TextView)mGroupBattery.findViewById(R.id.text_type)).setText(R.string.battery);
        mGroupMotor = mViewContent.findViewById(R.id.include_detect_motor);
        ((ImageView)mGroupMotor.findViewById(R.id.img)).setImageResource(R.drawable.jiance_2);
        ((TextView)mGroupMotor.findViewById(R.id.text_type)).setText(R.string.motor);
        mGroupCircuit = mViewContent.findViewById(R.id.include_detect_circuit);
        ((ImageView)mGroupCircuit.findViewById(R.id.img)).setImageResource(R.drawable.jiance_3);
        ((TextView)mGroupCircuit.findViewById(R.id.text_type)).setText(R.string.circuit);
        mGroupDriver = mViewContent.findViewById(R.id.include_detect_driver);
        ((ImageView)mGroupDriver.findViewById(R.id.img)).setImageResource(R.drawable.jiance_4);
        ((TextView)mGroupDriver.findViewById(R.id.text_type)).setText(R.string.drive);

        mNotConnMask = mViewContent.findViewById(R.id.detect_notconn_mask);
        // When disconnected, the button text turns red, the not-connected mask stays visible and
        // the check group is dimmed to 30% opacity. When connected, the button shows the normal
        // label, the mask is hidden and the group is at full opacity.
        if ( getStatus() == ConnectionStatus.DISCONNECT ){
            mBtnDetect.setText(R.string.notconnected);
            mBtnDetect.setTextColor(0xffff0000);
            mViewContent.findViewById(R.id.group_check).setAlpha(0.3f);
        }else{
            mBtnDetect.setText(R.string.detect);
            mNotConnMask.setVisibility(View.INVISIBLE);
            mViewContent.findViewById(R.id.group_check).setAlpha(1f);
        }
        mConnMask = mViewContent.findViewById(R.id.detect_conn_mask);
        mGroupDetail = mViewContent.findViewById(R.id.group_detail);
        mGroupDetail.setVisibility(View.INVISIBLE);

        mCarProgressView = mViewContent.findViewById(R.id.scan_car);

        mScanView = mViewContent.findViewById(R.id.scan_view);
        // getX, getY and getWidth return 0 before layout, so the start values are read in the
        // first global layout callback. The listener then removes itself so that later layouts,
        // including those caused by the running animations, cannot overwrite the values.
        mScanView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScanViewStartX = mScanView.getX();
                mScanViewStartY = mScanView.getY();
                mScanViewLen = mScanView.getWidth();
                mScanView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        mScanArrow = mViewContent.findViewById(R.id.scan_arrow);
        // The arrow's start position is captured once in the same way. Its X is later restored
        // with an offset of 10% of the scan view width.
        mScanArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScanArrowStartX = mScanArrow.getX();
                mScanArrowStartY = mScanArrow.getY();
                mScanArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        mCarRealImage = (ImageView)mViewContent.findViewById(R.id.real_car);
        // Records the scan car size and copies the real car image's measured pixel size into its
        // layout params. Later layouts then keep that fixed size instead of the params the image
        // was inflated with.
        mCarProgressView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                mCarHeight = mCarProgressView.getHeight();
                mCarWidth = mCarProgressView.getWidth();

                int width = mCarRealImage.getWidth();
                int height = mCarRealImage.getHeight();
                CWUtils.Log("Width=" + width + " Height=" + height);
                ViewGroup.LayoutParams l = mCarRealImage.getLayoutParams();
                CWUtils.Log("LayoutParams Width=" + l.width + " Height=" + l.height);
                l.width = width;
                l.height = height;
                mCarRealImage.setLayoutParams(l);
                l = mCarRealImage.getLayoutParams();
                CWUtils.Log("LayoutParams Width=" + l.width + " Height=" + l.height);

                mCarProgressView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // Runs before any layout, so all check marks, progress bars, the scan view and the detail
        // group start hidden.
        resetDetection();
        CWUtils.applyFontToButton(getActivity(), mViewContent, "font/normal.otf");
        return mViewContent;
    }

    /**
     * Forwards to the host activity's listener. After onDetach has cleared the listener, this does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onInformationFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a ClassCastException that names the activity.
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

    @Override
    public void onClick(View v){
        switch ( v.getId() ){
            case R.id.btn_detect:
                // Clicks are ignored while a run is in progress or when the status is anything but
                // CONNECTED.
                if ( !mDetecting && getStatus() == ConnectionStatus.CONNECTED) {
                    startDetecting();
                }
                break;
        }
    }

    /**
     * Widths are measured here rather than in onCreateView because the views are laid out by the
     * time the button can be clicked. The order matters: resetDetection clears the old marks and
     * zeroes the counter before the timer starts, and resetScan puts the scan views back before
     * startScan animates them.
     */
    public void startDetecting(){
        mDetecting = true;

        mDetectWidth = mNotConnMask.getWidth();
        mProgressWidth = mGroupBattery.findViewById(R.id.bg).getWidth();

        resetDetection();
        startDetectProgress();
        startCheckBattery();
        resetScan();
        startScan();
    }

    /**
     * The Handler is created on the thread that builds the fragment; when that is the UI thread,
     * the Timer's background ticks update views there. Each message adds 200 ms. For example, at
     * 2000 the percent is 0.25, so the connected mask gets a quarter of mDetectWidth and the
     * button reads 25%. The 40th tick reaches 8000 and shows 100%; the next tick cancels the
     * timer, restores the label and clears mDetecting.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if ( mUpdateCounting >= 8000 ){
                mUpdateTimer.cancel();
                mBtnDetect.setText(R.string.detect);
                mDetecting = false;
            }else {
                mUpdateCounting += 200;
                float percent = (float)mUpdateCounting / 8000f;
                CWUtils.Log("Width:" + (int)(mDetectWidth*percent) + " mDetectWidth=" + mDetectWidth  + " mUpdateCounting=" + mUpdateCounting );
                mConnMask.getLayoutParams().width = (int)(mDetectWidth*percent);
                mConnMask.requestLayout();
                mBtnDetect.setText((int)(percent * 100) + "%");
            }
        }
    };
    /**
     * A daemon Timer sends one message every 200 ms, starting after a 200 ms delay. It keeps
     * running until the Handler cancels it once the counter reaches 8000.
     */
    public void startDetectProgress(){

        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                Message message=new Message();
                message.what=1;
                mHandler.sendMessage(message);
                CWUtils.Log("##############");
            }
        };
        mUpdateTimer = new Timer(true);
        mUpdateTimer.schedule(task, 200,200);

    }

    /**
     * First of four chained row checks. The row's progress view is shown and given a 2000 ms
     * ExpandAnimation from 0 to mProgressWidth, with the view's current height passed for both
     * height values.
     */
    public void startCheckBattery(){
        View progress = mGroupBattery.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        ExpandAnimation animation = new ExpandAnimation(progress,0,mProgressWidth,progress.getHeight(),progress.getHeight());
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The mark is read from getCarHealth() only when the animation ends, and only then
                // does the motor check start, so the rows run strictly one after another.
                if ( getCarHealth().batteryIsGood ) {
                    mGroupBattery.findViewById(R.id.detect_yes).setVisibility(View.VISIBLE);
                }else{
                    mGroupBattery.findViewById(R.id.detect_no).setVisibility(View.VISIBLE);
                }
                startCheckMotor();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progress.startAnimation(animation);

    }

    /**
     * Second step, started when the battery animation ends. It uses the same 2000 ms bar, then the
     * motoIsGood flag picks the mark and the circuit check follows.
     */
    public void startCheckMotor(){
        View progress = mGroupMotor.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        ExpandAnimation animation = new ExpandAnimation(progress,0,mProgressWidth,progress.getHeight(),progress.getHeight());
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ( getCarHealth().motoIsGood ) {
                    mGroupMotor.findViewById(R.id.detect_yes).setVisibility(View.VISIBLE);
                }else{
                    mGroupMotor.findViewById(R.id.detect_no).setVisibility(View.VISIBLE);
                }
                startCheckCircuit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progress.startAnimation(animation);

    }

    /**
     * Third step. The circuitIsGood flag picks the mark before the driver check starts.
     */
    public void startCheckCircuit(){
        View progress = mGroupCircuit.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        ExpandAnimation animation = new ExpandAnimation(progress,0,mProgressWidth,progress.getHeight(),progress.getHeight());
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ( getCarHealth().circuitIsGood ) {
                    mGroupCircuit.findViewById(R.id.detect_yes).setVisibility(View.VISIBLE);
                }else{
                    mGroupCircuit.findViewById(R.id.detect_no).setVisibility(View.VISIBLE);
                }
                startCheckDriver();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        progress.startAnimation(animation);

    }

    /**
     * Last step. The four 2000 ms steps add up to 8000 ms, the same span the Handler's percentage
     * counts.
     */
    public void startCheckDriver(){
        View progress = mGroupDriver.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        ExpandAnimation animation = new ExpandAnimation(progress,0,mProgressWidth,progress.getHeight(),progress.getHeight());
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CarHealth health = getCarHealth();
                if (health.driverIsGood ) {
                    mGroupDriver.findViewById(R.id.detect_yes).setVisibility(View.VISIBLE);
                }else{
                    mGroupDriver.findViewById(R.id.detect_no).setVisibility(View.VISIBLE);
                }
                // The detail group is shown only when at least one of the four flags is false;
                // when all four are good it stays hidden.
                if ( health.motoIsGood && health.driverIsGood && health.circuitIsGood && health.batteryIsGood){
                    mGroupDetail.setVisibility(View.INVISIBLE);
                }else {
                    mGroupDetail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progress.startAnimation(animation);

    }

    /**
     * This puts every group back to its unchecked state. It does not stop the timer or any running
     * animation.
     */
    public void resetDetection(){
        mGroupBattery.findViewById(R.id.detect_yes).setVisibility(View.INVISIBLE);
        mGroupBattery.findViewById(R.id.detect_no).setVisibility(View.INVISIBLE);
        mGroupBattery.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

        mGroupMotor.findViewById(R.id.detect_yes).setVisibility(View.INVISIBLE);
        mGroupMotor.findViewById(R.id.detect_no).setVisibility(View.INVISIBLE);
        mGroupMotor.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

        mGroupCircuit.findViewById(R.id.detect_yes).setVisibility(View.INVISIBLE);
        mGroupCircuit.findViewById(R.id.detect_no).setVisibility(View.INVISIBLE);
        mGroupCircuit.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

        mGroupDriver.findViewById(R.id.detect_yes).setVisibility(View.INVISIBLE);
        mGroupDriver.findViewById(R.id.detect_no).setVisibility(View.INVISIBLE);
        mGroupDriver.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        mScanView.setVisibility(View.INVISIBLE);
        mGroupDetail.setVisibility(View.INVISIBLE);
        // Zeroing the counter here lets the next run's Handler count up from 0% again.
        mUpdateCounting = 0;
    }

    /**
     * Restores the sizes and positions captured by the layout listeners; if called before the
     * first layout, those values are still 0. The arrow starts 10% of the scan view width to the
     * right of its recorded X.
     */
    public void resetScan(){
        CWUtils.Log("resetScan");
        ViewGroup.LayoutParams l = mCarProgressView.getLayoutParams();
        l.height = mCarHeight;
        l.width = mCarWidth;
        mCarProgressView.setLayoutParams(l);
        CWUtils.Log("Car: width=" + l.width + " height=" + l.height + " x=" + mCarProgressView.getX() + " y=" + mCarProgressView.getY());
        mScanView.setVisibility(View.INVISIBLE);
        mScanView.setX(mScanViewStartX);
        mScanView.setY(mScanViewStartY);

        CWUtils.Log("ScanViewStart:x=" + mScanViewStartX + " y=" + mScanViewStartY);
        mScanArrow.setX(mScanArrowStartX + mScanViewLen*0.1f);
        mScanArrow.setY(mScanArrowStartY);

    }
    public void startScan(){
        mScanView.setVisibility(View.VISIBLE);

        // The scan view gets a 2000 ms translation with a count of 3. Its Y values run from
        // -CWUtils.getHeight(30) to 80% of mCarHeight minus that same amount.
        CWUtils.translateAnimate(mScanView, 2000, 3, 0, 0, -CWUtils.getHeight(30), (float)(mCarHeight*0.8) - CWUtils.getHeight(30));

        // The arrow gets a 500 ms translation with a count of 15 across an X span of 80% of the
        // scan view width.
        CWUtils.translateAnimate(mScanArrow,500,15,true,0,(float)(mScanViewLen*0.8),0,0);

        // Keeps the width at mCarWidth and grows the height from 0 to 80% of mCarHeight. With 2000
        // ms and a repeatCount of 3 it plays four times, 8000 ms in all, which matches the row
        // checks.
        ExpandAnimation animation = new ExpandAnimation(mCarProgressView,mCarWidth,mCarWidth,0,(int)(mCarHeight*0.8));
        animation.setDuration(2000);
        animation.setRepeatCount(3);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                CWUtils.Log("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CWUtils.Log("onAnimationEnd");
                // Hides the sweep line once all repeats have finished.
                mScanView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                CWUtils.Log("onAnimationRepeat");
            }
        });

        mCarProgressView.startAnimation(animation);
    }
    /**
     * Must be implemented by the host activity; onAttach checks this.
     */
    public interface OnFragmentInteractionListener {
        public void onInformationFragmentInteraction(Uri uri);
    }

}
