/*
 * Shows the summary of a finished trip and stores it. onCreate reads distance, duration and speed
 * values from the launching Intent, and init formats them into the layout. init then draws the
 * route held in the static mLL list on an AMap view and writes the trip record files. Once the map
 * has loaded, it is fitted to the route and captured as a PNG named after beginTime. The share
 * buttons hand that same image path to OnekeyShare.
 */
package com.renretro.coswheelcar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelResultActivity extends AppCompatActivity
        implements View.OnClickListener,
        AMap.OnMapLoadedListener, AMap.OnMapScreenShotListener
{
	/**
	 * Minutes saved, as computed in init; saveRecord stores it multiplied by 60.
	 */
	int saveTime;
	/**
	 * mMode, along with mPath and PathPoint, is not read by any of the shown methods.
	 */
	int mMode = 0;
	long mMileageVal;
	long mWholeTimeVal;
	long mMaxSpeedVal;
	long mAverageSpeedVal;
	private MapView mapView;
	/**
	 * Epoch seconds taken when saveRecord runs; it names the record file, the screenshot file and
	 * the shared image, so all three share one key.
	 */
	long beginTime = 0;
	
	private List<PathPoint> mPath = new ArrayList<PathPoint>();
	TextView mTextSavetime;
	TextView mMileage;
	TextView mMileageUnit;
	TextView mWholeTime;
	TextView mWholeTimeSecond;
	TextView mMaxspeed;
	TextView mAveragespeed;
	/**
	 * The route points are static, so they are shared by every instance and read as-is; this
	 * activity only reads them.
	 */
	public static ArrayList<LatLng> mLL = new ArrayList<>();
	ImageButton mBtnFacebook;
	ImageButton mBtnTwitter;
	ImageButton mBtnInstagram;
	ImageButton mBtnQQ;
	ImageButton mBtnWeixin;
	ImageButton mBtnWeibo;
	View mGroupShare;
	Button mBtnCancelShare;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_travel_result);
		// Keeps the screen on while the result and map are shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActionBar actionBar = getSupportActionBar();
		// The stock action bar is hidden because the layout includes its own title bar
		// (action_title) with left and right buttons.
		actionBar.hide();
		// Missing extras default to 0, which makes every figure show as zero and saveTime clamp to
		// 0.
		mMileageVal = getIntent().getLongExtra("mileage", 0l);
		mWholeTimeVal = getIntent().getLongExtra("wholetime", 0l);
		mMaxSpeedVal = getIntent().getLongExtra("maxspeed", 0l);
		mAverageSpeedVal = getIntent().getLongExtra("averagespeed", 0l);
		init(savedInstanceState);
		CWUtils.applyFontToButton(this, this.getWindow().getDecorView(), "font/normal.otf");
	}
	
	public void init(Bundle savedInstanceState)
	{
		View view = (View) findViewById(R.id.action_title);
		TextView viewText = (TextView) view.findViewById(R.id.text_title);
		viewText.setText(R.string.travelresult);
		ImageButton btn = (ImageButton) view.findViewById(R.id.btn_left);
		btn.setOnClickListener(this);
		btn = (ImageButton) view.findViewById(R.id.btn_right);
		btn.setOnClickListener(this);
		
		mBtnCancelShare = (Button)findViewById(R.id.btn_cancel_share);
		mBtnCancelShare.setOnClickListener(this);
		mBtnCancelShare.setVisibility(View.INVISIBLE);
		mGroupShare = findViewById(R.id.include_share);
		mGroupShare.setVisibility(View.INVISIBLE);
		mBtnFacebook = (ImageButton)findViewById(R.id.btn_share_facebook);
		mBtnFacebook.setOnClickListener(this);
		mBtnTwitter = (ImageButton)findViewById(R.id.btn_share_twitter);
		mBtnTwitter.setOnClickListener(this);
		mBtnInstagram = (ImageButton)findViewById(R.id.btn_share_instagram);
		mBtnInstagram.setOnClickListener(this);
		mBtnQQ = (ImageButton)findViewById(R.id.btn_share_qq);
		mBtnQQ.setOnClickListener(this);
		mBtnWeixin = (ImageButton)findViewById(R.id.btn_share_weixin);
		mBtnWeixin.setOnClickListener(this);
		mBtnWeibo = (ImageButton)findViewById(R.id.btn_share_weibo);
		mBtnWeibo.setOnClickListener(this);
		// Chinese-locale systems get the QQ/Weixin/Weibo buttons and others get
		// Facebook/Twitter/Instagram; INVISIBLE keeps the hidden buttons' layout space.
		if(CWUtils.isChineseSystem(this))
		{
			mBtnFacebook.setVisibility(View.INVISIBLE);
			mBtnTwitter.setVisibility(View.INVISIBLE);
			mBtnInstagram.setVisibility(View.INVISIBLE);

			mBtnQQ.setVisibility(View.VISIBLE);
			mBtnWeixin.setVisibility(View.VISIBLE);
			mBtnWeibo.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnFacebook.setVisibility(View.VISIBLE);
			mBtnTwitter.setVisibility(View.VISIBLE);
			mBtnInstagram.setVisibility(View.VISIBLE);

			mBtnQQ.setVisibility(View.INVISIBLE);
			mBtnWeixin.setVisibility(View.INVISIBLE);
			mBtnWeibo.setVisibility(View.INVISIBLE);
		}
		mTextSavetime = (TextView) findViewById(R.id.text_savetime);

		// The saved time is the difference between mileage/1.2 and the real duration, in whole
		// minutes. For example, mileage 3600 gives normalTime 3000, and with wholetime 1800 the
		// result is (3000-1800)/60 = 20.
		int normalTime = (int) (mMileageVal / 1.2);
		saveTime = (int) ((normalTime - mWholeTimeVal) / 60);
		// A trip slower than the reference would give a negative value, so it is shown and stored
		// as 0.
		if (saveTime < 0)
			saveTime = 0;
		mTextSavetime.setText("" + saveTime);

		View data = findViewById(R.id.include_running_data);
		mMileage = (TextView) data.findViewById(R.id.text_mileage);
		mMileageUnit = (TextView) data.findViewById(R.id.milage_unit);
		// Values under 1000 are shown as-is with "m"; otherwise they are divided by 1000 to two
		// decimals, so 2500 becomes "2.50" km.
		if (mMileageVal < 1000)
		{
			mMileage.setText("" + mMileageVal);
			mMileageUnit.setText("m");
		} else
		{
			mMileage.setText(String.format("%.2f",(float) mMileageVal / 1000));
			mMileageUnit.setText("km");
		}

		mWholeTime = (TextView) data.findViewById(R.id.text_wholetime);
		mWholeTimeSecond = (TextView) data.findViewById(R.id.text_wholetime_second);
		// Splits seconds into h:m and :s. For example, 3725 gives h=1, m=2, s=5, shown as "01:02"
		// and ":05"; hours are not wrapped, so 100 hours shows as "100:00".
		int h = (int) mWholeTimeVal / 3600;
		int m = (int) (mWholeTimeVal % 3600) / 60;
		int s = (int) mWholeTimeVal % 60;
		mWholeTime.setText(String.format("%02d:%02d", h, m));
		mWholeTimeSecond.setText(String.format(":%02d", s));

		mMaxspeed = (TextView) data.findViewById(R.id.text_maxspeed);
		mAveragespeed = (TextView) data.findViewById(R.id.text_averagespeed);
		// Speeds are divided by 1000 and shown to one decimal, so 12345 becomes "12.3".
		mMaxspeed.setText(String.format("%.1f",(float) mMaxSpeedVal / 1000));
		mAveragespeed.setText(String.format("%.1f",(float)mAverageSpeedVal / 1000));
		mapView = (MapView) findViewById(R.id.trip_map);
		// The MapView must get onCreate with the saved state before getMap is used; the later
		// lifecycle overrides forward the other calls.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		// The listener is registered before the path is drawn; the camera fit and screenshot wait
		// for onMapLoaded.
		aMap.setOnMapLoadedListener(this);
		drawPath();
		// saveRecord sets beginTime, which the screenshot file name and the share image path
		// depend on.
		saveRecord();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_left:
			// The left title button performs Up navigation to the parent activity declared for
			// this activity.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(TravelResultActivity.this, upIntent))
			{
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
			} else
			{
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(TravelResultActivity.this, upIntent);
			}
			break;
		case R.id.btn_right:
			// The right title button only reveals the share panel; the platform buttons inside it
			// start the actual share.
			showShare();
			break;
		case R.id.btn_share_facebook:
			showShare(this, "Facebook", true);
			break;
		case R.id.btn_share_qq:
			showShare(this, "QQ", true);
			break;
		case R.id.btn_share_twitter:
			showShare(this, "Twitter", true);
			break;
		case R.id.btn_share_weixin:
			showShare(this, "Wechat", true);
			break;
		case R.id.btn_share_instagram:
			showShare(this, "Instagram", true);
			break;
		case R.id.btn_share_weibo:
			showShare(this, "SinaWeibo", true);
			break;
		case R.id.btn_cancel_share:

			// Cancel hides both the panel and the cancel button, which showShare() made visible
			// together.
			mBtnCancelShare.setVisibility(View.INVISIBLE);
			mGroupShare.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	public void showShare()
	{
		mBtnCancelShare.setVisibility(View.VISIBLE);
		mGroupShare.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// MapView gets each lifecycle call after the activity's super call, so the map follows the
		// activity's state.
		mapView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mapView.onPause();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
	}

	private AMap aMap;

	private void drawPath()
	{
		PolylineOptions po = new PolylineOptions();
		// Points are added in list order, so the line follows the recorded order of mLL.
		for (int i = 0; i < mLL.size(); i++)
		{
			po.add(mLL.get(i));
		}
		po.color(Color.BLUE);
		aMap.addPolyline(po);
		addMarkersToMap();
	}

	private void addMarkersToMap()
	{
		// With an empty list no markers are added; with one point the start and end markers sit on
		// the same spot.
		if (mLL.size() > 0)
		{
			LatLng start = mLL.get(0);
			LatLng end = mLL.get(mLL.size() - 1);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(new LatLng(start.latitude, start.longitude));
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));
			aMap.addMarker(markerOption);

			markerOption = new MarkerOptions();
			markerOption.position(new LatLng(end.latitude, end.longitude));
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.end));
			aMap.addMarker(markerOption);
		}
	}

	@Override
	public void onMapLoaded()
	{
		// With no points there is no camera move and no screenshot.
		if (mLL.size() != 0)
		{
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			for (int i = 0; i < mLL.size(); i++)
			{
				b.include(new LatLng(mLL.get(i).latitude,
						mLL.get(i).longitude));
			}
			LatLngBounds bounds = b.build();
			// The 10 is padding around the bounds, so the whole route fits inside the visible map.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
			// The captured bitmap arrives in onMapScreenShot.
			aMap.getMapScreenShot(this);

			aMap.invalidate();
		}
	}

	/**
	 * Runs once from init: adds the trip's timestamp to the day's list and writes its record file.
	 * beginTime is set to the current second.
	 */
	private void saveRecord()
	{
		try
		{
			String str = CWUtils.getFileString(Constants.mapDataFile);
			JSONObject obj = new JSONObject(str);
			Date dt = new Date();
			// Whole days since the epoch in UTC, found by integer division of milliseconds by
			// 1000, 3600 and 24. For example, 172800500 ms gives day 2.
			int day = (int) (dt.getTime() / 1000 / 3600 / 24);
			beginTime = dt.getTime() / 1000;
			// The index file maps each day number (as a string) to an array of trip timestamps; a
			// day with no entry yet starts a new array.
			JSONArray dayRecordIds = obj.optJSONArray("" + day);
			if (dayRecordIds == null)
			{
				dayRecordIds = new JSONArray();
			}
			dayRecordIds.put("" + beginTime);
			obj.put("" + day, dayRecordIds);
			// The updated index is written back before the per-trip file, which is named by
			// beginTime alone.
			CWUtils.writeFile(Constants.mapDataFile, obj.toString());

			obj = new JSONObject();
			obj.put("mileage", mMileageVal);
			obj.put("savetime", saveTime * 60); // the history reads seconds
			obj.put("begintime", beginTime);
			obj.put("costtime", mWholeTimeVal);
			obj.put("maxspeed", mMaxSpeedVal);
			obj.put("averagespeed", mAverageSpeedVal);
			obj.put("imagename", beginTime + ".png");

			CWUtils.writeFile("" + beginTime, obj.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
			// JSON errors, including an unparsable index file, are rethrown and stop the activity;
			// I/O errors are only logged, so the record may be missing.
			throw new RuntimeException(e);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap)
	{
		// A null bitmap is ignored and nothing is written.
		if (bitmap != null)
		{
			FileOutputStream fos;
			try
			{
				// This fails with FileNotFoundException, which is only logged, if the renretro
				// folder does not exist on external storage.
				fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/renretro/" + beginTime + ".png");
				// PNG ignores the quality argument; the returned flag picks which log message is
				// written.
				boolean compressed = bitmap.compress(CompressFormat.PNG, 100, fos);
				try
				{
					// flush and close are wrapped separately so a failed flush still lets close
					// run.
					fos.flush();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				if (compressed)
				{
					CWUtils.Log("截屏成功");
				} else
				{
					CWUtils.Log("截屏失败");
				}
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	class PathPoint
	{

		double latitude;
		double longitude;

		PathPoint(double lat, double lon)
		{
			this.latitude = lat;
			this.longitude = lon;
		}
	}

	public void showShare(Context context, String platformToShare, 
							boolean showContentEdit) {
		OnekeyShare oks = new OnekeyShare();
		// Silent mode is the inverse of showContentEdit; every shown caller passes true, so the
		// edit page is shown.
		oks.setSilent(!showContentEdit);
		
		if (platformToShare != null) {
			// With a platform set, that platform is shared to directly; with null, no platform is
			// preselected.
			oks.setPlatform(platformToShare);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);

// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize(); 

		oks.setTitle("Sharing");
		oks.setTitleUrl("http://www.travelapp.example");
// text是分享文本的内容
		oks.setText("My renretro travel trace!");

// imagePath是图片的本地路径
		oks.setImagePath(Environment.getExternalStorageDirectory() + "/renretro/" + beginTime + ".png");
		oks.setUrl("http://www.travelapp.example");
		oks.setVenueName("Renretro");
		oks.setVenueDescription("This is a beautiful place!");
// 加一个自定义按钮
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.baocun);
		// Adds an extra button with the baocun drawable and the label "ShareSDK"; its click
		// handler does nothing.
		oks.setCustomerLogo(bm,
				"ShareSDK",
				new View.OnClickListener() {
					public void onClick(View v) {
					}
				});

		oks.show(context);
	}
}
