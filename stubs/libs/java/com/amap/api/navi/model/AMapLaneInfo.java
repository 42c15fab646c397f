package com.amap.api.navi.model;

/**
 * Stand-in of the AMap navigation SDK's AMapLaneInfo for this app. A straight-line route has no
 * lanes, so the engine never hands one out.
 */
public class AMapLaneInfo {
}
