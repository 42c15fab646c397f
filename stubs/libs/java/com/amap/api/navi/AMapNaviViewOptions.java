package com.amap.api.navi;

/**
 * Stand-in of the AMap navigation SDK's AMapNaviViewOptions for this app: whether the navigation
 * view shows its built-in guidance panel.
 */
public class AMapNaviViewOptions {

	private boolean layoutVisible = true;

	public void setLayoutVisible(boolean visible) {
		layoutVisible = visible;
	}

	boolean isLayoutVisible() {
		return layoutVisible;
	}
}
