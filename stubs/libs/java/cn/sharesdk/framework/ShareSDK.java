package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in of ShareSDK's ShareSDK entry point for this app: the platform list, made on initSDK,
 * holds the platforms the app signs in with or shares to.
 */
public class ShareSDK {

	private static final String[] PLATFORM_NAMES = {"Facebook", "Twitter", "QQ", "Wechat", "Instagram", "SinaWeibo"};

	private static Platform[] sPlatforms;

	public static synchronized void initSDK(Context context) {
		if (sPlatforms == null) {
			Platform[] platforms = new Platform[PLATFORM_NAMES.length];
			for (int i = 0; i < platforms.length; i++) {
				platforms[i] = new Platform(PLATFORM_NAMES[i]);
			}
			sPlatforms = platforms;
		}
	}

	/** Null until initSDK has run. */
	public static synchronized Platform[] getPlatformList() {
		return sPlatforms == null ? null : sPlatforms.clone();
	}
}
