package cn.sharesdk.framework;

/**
 * Stand-in of ShareSDK's Platform for this app: a sign-in and sharing platform, known by name.
 * No account service is reachable from here, so no platform ever holds a valid authorisation.
 */
public class Platform {

	private final String mName;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public boolean isAuthValid() {
		return false;
	}
}
