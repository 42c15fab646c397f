package cn.sharesdk.login.demo.login;

import java.util.HashMap;

/**
 * Stand-in of the ShareSDK login sample's OnLoginListener for this app.
 */
public interface OnLoginListener {

	/** The platform's name and the user data it returned. */
	boolean onLogin(String platform, HashMap<String, Object> res);

	boolean onRegister(UserInfo info);
}
