package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the AMap navigation SDK's AMapNavi for this app: a plain navigation engine. The route
 * is the straight line from start to destination; guidance gives its great-circle length, the time
 * at a walking pace and the turn from its initial bearing, taking north (the map's up) as ahead.
 * Every callback comes on the main looper.
 */
public class AMapNavi {

	public static final int GPSNaviMode = 1;

	private static final double EARTH_RADIUS = 6371000;
	private static final double WALK_SPEED = 1.2;
	// AMap icon codes for the eight 45-degree sectors, clockwise from straight ahead.
	private static final int[] SECTOR_ICONS = {9, 5, 3, 7, 8, 6, 2, 4};

	private static AMapNavi sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> mListeners = new ArrayList<AMapNaviListener>();
	private boolean mInitDone;
	private NaviLatLng mFrom;
	private NaviLatLng mTo;

	public static synchronized AMapNavi getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AMapNavi();
		}
		return sInstance;
	}

	private AMapNavi() {
		mHandler.post(new Runnable() {
			public void run() {
				mInitDone = true;
				for (AMapNaviListener listener : listeners()) {
					listener.onInitNaviSuccess();
				}
			}
		});
	}

	public void addAMapNaviListener(final AMapNaviListener listener) {
		mListeners.add(listener);
		// A listener added after initialisation still hears that the engine is ready.
		if (mInitDone) {
			mHandler.post(new Runnable() {
				public void run() {
					listener.onInitNaviSuccess();
				}
			});
		}
	}

	public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		mFrom = from;
		mTo = to;
		mHandler.post(new Runnable() {
			public void run() {
				for (AMapNaviListener listener : listeners()) {
					listener.onCalculateRouteSuccess();
				}
			}
		});
		return true;
	}

	public boolean startNavi(int naviMode) {
		if (mFrom == null) {
			return false;
		}
		final NaviInfo info = guide(mFrom, mTo);
		mHandler.post(new Runnable() {
			public void run() {
				for (AMapNaviListener listener : listeners()) {
					listener.hideLaneInfo();
					listener.onNaviInfoUpdate(info);
				}
			}
		});
		return true;
	}

	public void stopNavi() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		stopNavi();
		mListeners.clear();
		synchronized (AMapNavi.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	private List<AMapNaviListener> listeners() {
		return new ArrayList<AMapNaviListener>(mListeners);
	}

	private static NaviInfo guide(NaviLatLng from, NaviLatLng to) {
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());

		// Haversine distance
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double distance = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, h)));

		// Initial bearing, degrees clockwise from north
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;

		int icon = SECTOR_ICONS[(int) (((bearing + 22.5) % 360) / 45)];
		int metres = (int) Math.round(distance);
		return new NaviInfo(icon, (int) Math.round(bearing) % 360, metres, metres,
				(int) Math.round(distance / WALK_SPEED));
	}
}
