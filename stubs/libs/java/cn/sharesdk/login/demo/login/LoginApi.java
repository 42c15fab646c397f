package cn.sharesdk.login.demo.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in of the ShareSDK login sample's LoginApi for this app. No account service is reachable,
 * so a login answers onLogin on the main looper with the platform's name and no user data, and the
 * platform stays signed out.
 */
public class LoginApi {

	private String mPlatform;
	private OnLoginListener mListener;

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		mListener = listener;
	}

	public void login(Context context) {
		final String platform = mPlatform;
		final OnLoginListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onLogin(platform, new HashMap<String, Object>());
				}
			}
		});
	}
}
