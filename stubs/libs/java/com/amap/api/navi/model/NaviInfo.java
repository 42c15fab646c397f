package com.amap.api.navi.model;

/**
 * Stand-in of the AMap navigation SDK's NaviInfo for this app: one guidance update. Distances in
 * metres, time in seconds, direction in degrees clockwise from north, icon type in AMap's codes
 * (2 left, 3 right, 4 left front, 5 right front, 6 left back, 7 right back, 8 turn around,
 * 9 straight).
 */
public class NaviInfo {

	private final int iconType;
	private final int direction;
	private final int curStepRetainDistance;
	private final int pathRetainDistance;
	private final int pathRetainTime;

	public NaviInfo(int iconType, int direction, int curStepRetainDistance, int pathRetainDistance,
			int pathRetainTime) {
		this.iconType = iconType;
		this.direction = direction;
		this.curStepRetainDistance = curStepRetainDistance;
		this.pathRetainDistance = pathRetainDistance;
		this.pathRetainTime = pathRetainTime;
	}

	public int getIconType() {
		return iconType;
	}

	public int getDirection() {
		return direction;
	}

	public int getCurStepRetainDistance() {
		return curStepRetainDistance;
	}

	public int getPathRetainDistance() {
		return pathRetainDistance;
	}

	public int getPathRetainTime() {
		return pathRetainTime;
	}
}
