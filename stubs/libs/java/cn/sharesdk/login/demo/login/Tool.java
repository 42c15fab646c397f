package cn.sharesdk.login.demo.login;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in of the ShareSDK login sample's Tool for this app.
 */
public class Tool {

	/** Whether the platform offers sign-in, and so the user's profile: every listed platform does. */
	public static boolean canGetUserInfo(Platform plat) {
		return plat != null;
	}
}
