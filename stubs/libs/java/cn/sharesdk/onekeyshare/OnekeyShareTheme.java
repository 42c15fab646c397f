package cn.sharesdk.onekeyshare;

/**
 * Stand-in of ShareSDK's OnekeyShareTheme for this app: the look of the share panel.
 */
public enum OnekeyShareTheme {
	CLASSIC
}
