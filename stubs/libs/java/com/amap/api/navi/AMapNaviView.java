package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in of the AMap navigation SDK's AMapNaviView for this app: a plain container with no map,
 * keeping its view options across a saved instance state.
 */
public class AMapNaviView extends FrameLayout {

	private static final String KEY_LAYOUT_VISIBLE = "com.amap.api.navi.layoutVisible";

	private AMapNaviViewOptions mOptions = new AMapNaviViewOptions();
	private AMapNaviViewListener mListener;

	public AMapNaviView(Context context) {
		super(context);
	}

	public AMapNaviView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAYOUT_VISIBLE)) {
			mOptions.setLayoutVisible(savedInstanceState.getBoolean(KEY_LAYOUT_VISIBLE));
		}
	}

	// No map here: nothing to resume or pause.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mListener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_LAYOUT_VISIBLE, mOptions.isLayoutVisible());
	}

	public void setAMapNaviViewListener(AMapNaviViewListener listener) {
		mListener = listener;
	}

	public AMapNaviViewOptions getViewOptions() {
		return mOptions;
	}

	public void setViewOptions(AMapNaviViewOptions options) {
		mOptions = options;
	}
}
