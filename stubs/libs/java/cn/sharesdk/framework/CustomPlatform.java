package cn.sharesdk.framework;

/**
 * Stand-in of ShareSDK's CustomPlatform for this app: a platform an app defines itself. This app
 * defines none.
 */
public abstract class CustomPlatform extends Platform {

	protected CustomPlatform(String name) {
		super(name);
	}
}
