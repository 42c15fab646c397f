package com.amap.api.navi;

/**
 * Stand-in of the AMap navigation SDK's AMapNaviViewListener for this app. The stand-in view has
 * no built-in controls, so it sends no view events.
 */
public interface AMapNaviViewListener {
}
