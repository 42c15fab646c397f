package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of Google Play services' GoogleApiClient for this app. There is no Play services app to
 * bind to: connect succeeds and reports onConnected on the main looper; the APIs it serves work on
 * Android's own services.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<Api> mApis = new ArrayList<Api>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		// Connecting never fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks, mApis);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<Api> mApis;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting;
	private boolean mConnected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<Api> apis) {
		mContext = context.getApplicationContext();
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		mApis = new ArrayList<Api>(apis);
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		if (mConnecting || mConnected) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mConnecting) {
					return; // disconnected before the connection came up
				}
				mConnecting = false;
				mConnected = true;
				for (ConnectionCallbacks callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean hasConnectedApi(Api api) {
		return mConnected && mApis.contains(api);
	}
}
