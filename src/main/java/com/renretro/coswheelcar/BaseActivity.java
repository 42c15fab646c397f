package com.renretro.coswheelcar;

import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

/**
 * Base of the guidance screen: listens to the navigator and passes the lifecycle on to the
 * navigation view. The subclass sets mAMapNaviView (and calls its onCreate) after its layout is
 * set, and both end points before the navigator reports it is ready; it answers the navigator's
 * ready, route and lane callbacks itself.
 */
public abstract class BaseActivity extends com.galvivo.eb01.BaseActivity implements AMapNaviListener, AMapNaviViewListener {

	protected AMapNavi mAMapNavi;
	protected AMapNaviView mAMapNaviView;
	protected NaviLatLng mStartLatlng;
	protected NaviLatLng mEndLatlng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		mAMapNavi.addAMapNaviListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAMapNaviView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mAMapNaviView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mAMapNaviView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAMapNaviView.onDestroy();
		mAMapNavi.stopNavi();
		mAMapNavi.destroy();
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviinfo) {
	}
}
