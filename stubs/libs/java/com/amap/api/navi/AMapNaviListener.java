package com.amap.api.navi;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.NaviInfo;

/**
 * Stand-in of the AMap navigation SDK's AMapNaviListener for this app: the engine's callbacks,
 * delivered on the main looper.
 */
public interface AMapNaviListener {

	void onInitNaviSuccess();

	void onCalculateRouteSuccess();

	void onNaviInfoUpdate(NaviInfo naviinfo);

	void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo);

	void hideLaneInfo();
}
