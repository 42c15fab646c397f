/*
 * Shows walking navigation to a destination passed in the launching intent, alongside data from a
 * connected vehicle over BLE. onCreate reads the target coordinates, binds the views and starts
 * the map view. The navigation library then calls onInitNaviSuccess, which requests a walking
 * route, and onCalculateRouteSuccess, which starts GPS navigation. Each onNaviInfoUpdate rewrites
 * the remaining distance, the remaining time and the turn hint panel. Separately, a timer asks the
 * BLE service for device state, and the state response is posted through mHandler so updateData
 * can refresh the speed and the battery bar from the car data.
 */
package com.renretro.coswheelcar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.IBleServiceListener;

import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity implements View.OnClickListener, IBleServiceListener {

	/**
	 * Each value selects one lane drawable in setupGuideDirection.
	 */
	enum Guide_Direction {
		Straight, Left, Right, TurnRight, TurnLeft, Reverse
	}

	TextView mCurSpeed;
	TextView mMileage;
	TextView mWholeTime;
	FrameLayout mBatteryFrame;
	ImageButton mBtnHide;
	View mGroupData;

	ImageView mGuideDirection;
	ImageView mGuideArrow;
	View mGuideGroup;
	TextView mGuideSegmentLeft;

	double latitude;
	double longitude;
	String mTargetName = "Target123";

	/**
	 * True while the data group is hidden; flipped by each click on btn_hide.
	 */
	boolean mHideData = false;
	/**
	 * Full width of the battery bar in pixels; stays 0 until the first layout pass has run.
	 */
	int mBatteryLen = 0;
	Timer mUpdateTimer = null;

	/**
	 * Overrides dispatchMessage, so every message triggers updateData whatever its what value;
	 * onDataResponse sends the only messages shown here.
	 */
	Handler mHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			updateData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guiding);

		// A missing extra falls back to 0 for either coordinate.
		latitude = getIntent().getDoubleExtra("lat", 0);
		longitude = getIntent().getDoubleExtra("long", 0);
		mTargetName = getIntent().getStringExtra("destination");
		  // The end and start points must be set here, before the navigation init callback passes
		  // them to calculateWalkRoute.
		  mEndLatlng = new NaviLatLng( latitude, longitude);
		  mStartLatlng = new NaviLatLng(Constants.localLatitude, Constants.localLongitude);
		  
		// Runs after the extras are read, because init puts mTargetName into the title.
		init(savedInstanceState);
		

		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);

		AMapNaviViewOptions options = mAMapNaviView.getViewOptions();
		// Hides the navigation view's own layout, so the custom speed, distance and turn panels
		// are the visible controls.
		options.setLayoutVisible(false);
		mAMapNaviView.setViewOptions(options);

		CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");

		// Runs once, 500 ms after onCreate, and only when a BLE service and a current device are
		// both available; otherwise no state is requested and the data fields keep their "0" text.
		TimerTask task = new TimerTask() {
			public void run() {
				if (getBleService() != null && getCurrentDeviceInfo() != null) {
					getBleService().getDeviceState(getCurrentDeviceInfo());
				}
			}
		};

		// A daemon timer, so its thread does not keep the process alive; onDestroy cancels it.
		mUpdateTimer = new Timer(true);
		mUpdateTimer.schedule(task, 500);

	}

	public void init(Bundle savedInstanceState) {
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(mTargetName);

		mCurSpeed = (TextView) findViewById(R.id.txt_speed);
		mCurSpeed.setText("0");

		mMileage = (TextView) findViewById(R.id.txt_mileage);
		mMileage.setText("0");

		mWholeTime = (TextView) findViewById(R.id.txt_time);
		mWholeTime.setText("0");

		mBatteryFrame = (FrameLayout) findViewById(R.id.battery_progress);
		mBatteryFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Full width of the battery bar, measured once after the first layout
				mBatteryLen = mBatteryFrame.getWidth();

				// Removing the listener keeps mBatteryLen at the full width; otherwise the
				// relayout caused by updateData shrinking the frame would re-read the reduced
				// width.
				mBatteryFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		mGroupData = findViewById(R.id.group_data);

		mBtnHide = (ImageButton) findViewById(R.id.btn_hide);
		mBtnHide.setOnClickListener(this);

		mGuideArrow = (ImageView) findViewById(R.id.guide_arrow);

		mGuideGroup = findViewById(R.id.guide_group);
		mGuideGroup.setVisibility(View.INVISIBLE);

		mGuideDirection = (ImageView) findViewById(R.id.guide_direction);

		mGuideSegmentLeft = (TextView) findViewById(R.id.guide_segment_left);
	}

	private void updateData() {
		com.galvivo.eb01.BaseActivity.CarData carData = getCarData();

		// One decimal place, for example 12.34 becomes "12.3".
		mCurSpeed.setText(String.format("%.01f", carData.runningSpeed));

		ViewGroup.LayoutParams p = mBatteryFrame.getLayoutParams();
		// Multiplies before dividing, so truncation happens only once: a 300 px bar at 40 percent
		// gives 300*40/100 = 120 px. If this runs before layout, mBatteryLen is 0 and the bar gets
		// zero width.
		p.width = mBatteryLen * carData.battery / 100;
		mBatteryFrame.setLayoutParams(p);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hide:
			// Toggles the current state, so repeated clicks alternate between hiding and showing.
			hideData(!mHideData);
			break;

		default:
			break;
		}
	}

	private void hideData(boolean hide) {
		mHideData = hide;

		// The button icon swaps between two drawables so it matches the current state.
		if (hide) {
			mGroupData.setVisibility(View.INVISIBLE);
			mBtnHide.setImageResource(R.drawable.guide_arrow_up);
		} else {
			mGroupData.setVisibility(View.VISIBLE);
			mBtnHide.setImageResource(R.drawable.guide_arrow);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		CWUtils.Log("##########onBackPressed");

		// Back is turned into Up navigation to the parent activity declared in the manifest,
		// instead of simply finishing.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			// This activity is NOT part of this app's task, so create a new
			// task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this)
			// Add all of this activity's parents to the back stack
					.addNextIntentWithParentStack(upIntent)
					// Navigate up to the closest parent
					.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, upIntent);
		}
	}

	@Override
	public void onCalculateRouteSuccess() {
		mAMapNavi.startNavi(AMapNavi.GPSNaviMode);
	}

	@Override
	public void onInitNaviSuccess() {
		// The route request must come after init succeeds; its success callback then starts
		// navigation.
		mAMapNavi.calculateWalkRoute(mStartLatlng, mEndLatlng);
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
	}

	@Override
	public void hideLaneInfo() {
		
	}

	private void setupGuideDirection(Guide_Direction direction) {

		switch (direction) {
		case Left:
			mGuideDirection.setImageResource(R.drawable.lane_0_2_1);
			break;
		case Right:
			mGuideDirection.setImageResource(R.drawable.lane_0_2);
			break;
		case Reverse:
			mGuideDirection.setImageResource(R.drawable.lane_0_4);
			break;
		case Straight:
			mGuideDirection.setImageResource(R.drawable.lane_0_1);
			break;
		case TurnLeft:
			mGuideDirection.setImageResource(R.drawable.lane_0_3_1);
			break;
		case TurnRight:
			mGuideDirection.setImageResource(R.drawable.lane_0_3);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviinfo) {
		super.onNaviInfoUpdate(naviinfo);

		int lengthLeft = naviinfo.getPathRetainDistance();
		int timeLeft = naviinfo.getPathRetainTime();

		if (lengthLeft >= 1000) {
			// Tenths are truncated: 2345 m gives 2 and 345/100 = 3, so "2.3km", and 1050 m gives
			// "1.0km". Below 1000 the distance is shown in whole metres.
			mMileage.setText(String.format("%d.%dkm", lengthLeft / 1000, (lengthLeft % 1000) / 100));
		} else {
			mMileage.setText(lengthLeft + "m");
		}

		// For example, 3725 s gives 1 h, 125/60 = 2 m and 5 s, shown as "1h2m5s". When timeLeft is
		// 0, no branch runs and the previous text stays.
		int hour = timeLeft / 3600;
		int minute = timeLeft % 3600 / 60;
		int second = timeLeft % 60;
		if (hour > 0) {
			mWholeTime.setText(hour + "h" + minute + "m" + second + "s");
		} else if (minute > 0) {
			mWholeTime.setText(minute + "m" + second + "s");
		} else if (second > 0) {
			mWholeTime.setText(second + "s");
		}

		int iconType = naviinfo.getIconType();

		// Only these five icon codes show the hint panel; any other code hides it.
		if (iconType == 2 || iconType == 8 || iconType == 3 || iconType == 4 || iconType == 5) {
			switch (iconType) {
			case 2:
				setupGuideDirection(Guide_Direction.Left);
				break;
			case 3:
				setupGuideDirection(Guide_Direction.Right);
				break;
			case 4:
				setupGuideDirection(Guide_Direction.TurnLeft);
				break;
			case 5:
				setupGuideDirection(Guide_Direction.TurnRight);
				break;
			case 8:
				setupGuideDirection(Guide_Direction.Reverse);
				break;
			default:
				break;
			}
			// The distance left in the current step, in metres, shown next to the direction icon.
			mGuideSegmentLeft.setText(naviinfo.getCurStepRetainDistance() + "m");
			mGuideGroup.setVisibility(View.VISIBLE);
		} else {
			mGuideGroup.setVisibility(View.INVISIBLE);
		}
		int direction = naviinfo.getDirection();

	}

	@Override
	public void onConnected() {
		Toast.makeText(this, "Car Connected", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDisconnected() {
		Toast.makeText(this, "Car Disconnected", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDataResponse(DeviceInfo deviceInfo) {
		switch (deviceInfo.getResponseCode()) {
		case ContentUtils.COMMAND_GET_DEVICE_STATE:
			// Only device-state responses trigger a refresh, and other response codes are ignored.
			// The message carries no data, because updateData reads getCarData itself.
			mHandler.sendEmptyMessage(0);
			break;
		}
	}
}
