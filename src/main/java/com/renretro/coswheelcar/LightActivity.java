/*
 * Runs a light-settings screen for a connected car, with three light-mode cards tagged 1 to 3 and
 * three front-light pattern cards tagged 4 to 6. While the status is CONNECTED,
 * updateModesBaseConnectedCar derives the six flags from getCarData(), and init and updateButton
 * paint them as On/Off text and background visibility. A click only sends setLightMode or
 * setFrontLightState through the BLE service and never changes a flag itself. The screen is
 * repainted when onDataResponse receives a COMMAND_SET_DEVICE_STATE response. Pattern cards are
 * highlighted, and send commands, only while mode1 or mode3 is set.
 */
package com.renretro.coswheelcar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivo.eb01.BaseActivity;
import com.galvivo.eb01.ble.ContentUtils;
import com.galvivo.eb01.ble.bean.DeviceInfo;

public class LightActivity extends BaseActivity implements View.OnClickListener{

	View mGroupConnection;
	TextView mTextLocation;
	Button mBtnConn;
	View mNormal,mLightOn,mSmart;

	/**
	 * At most one of these is true, because updateModesBaseConnectedCar clears all three before
	 * setting one. mode1 is smart light mode, mode2 is head and tail lights both off, and mode3 is
	 * both on.
	 */
	boolean mode1=false,mode2=false,mode3=false;

	View mFlashNormal,mFlashAlarm,mFlashStrobe;
	/**
	 * At most one is true, taken from car.headLightMode 1, 2 or 3, and only when mode1 or mode3
	 * holds.
	 */
	boolean lightMode1=false,lightMode2=false,lightMode3=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_light_setting);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		init();

		CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");
	}

	public void init() {

		// Flags are refreshed before painting. When not connected they keep their field defaults
		// of false, so every card shows Off with a hidden background.
		if (getStatus() == ConnectionStatus.CONNECTED) {
			updateModesBaseConnectedCar();
		}

		View layout = findViewById(R.id.action_title);
		TextView textTile= (TextView) layout.findViewById(R.id.text_title);
		textTile.setText(R.string.light);

		ImageButton btnBack = (ImageButton) layout.findViewById(R.id.btn_left);
		btnBack.setOnClickListener(this);

		mGroupConnection = findViewById(R.id.group_connection);
		mTextLocation = (TextView) mGroupConnection.findViewById(R.id.text_location);
		mBtnConn = (Button) mGroupConnection.findViewById(R.id.btn_connection);
		mBtnConn.setOnClickListener(this);

		mNormal = findViewById(R.id.btn_normal);
		Button button = (Button) mNormal.findViewById(R.id.button);
		// All six cards share the id R.id.button, so onClick tells them apart only by these
		// Integer tags.
		button.setTag(1);
		button.setOnClickListener(this);
		((ImageView) mNormal.findViewById(R.id.img_icon)).setImageResource(R.drawable.touxiang_3);

		// For example, with mode1 true the card reads On and its background is shown; otherwise it
		// reads Off and the background is INVISIBLE, which keeps its layout space.
		if (mode1) {
			((TextView) mNormal.findViewById(R.id.button)).setText(R.string.on);
			mNormal.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			((TextView) mNormal.findViewById(R.id.button)).setText(R.string.off);
			mNormal.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		mLightOn = findViewById(R.id.btn_on);
		button = (Button) mLightOn.findViewById(R.id.button);
		button.setTag(2);
		button.setOnClickListener(this);
		((ImageView) mLightOn.findViewById(R.id.img_icon)).setImageResource(R.drawable.light_mode_0_222);

		if (mode2) {
			((TextView) mLightOn.findViewById(R.id.button)).setText(R.string.on);
			mLightOn.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			((TextView) mLightOn.findViewById(R.id.button)).setText(R.string.off);
			mLightOn.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

        mSmart = findViewById(R.id.btn_smart);
        button = (Button) mSmart.findViewById(R.id.button);
        button.setTag(3);
        button.setOnClickListener(this);
        ((ImageView) mSmart.findViewById(R.id.img_icon)).setImageResource(R.drawable.light_mode_0_333);

        if (mode3) {
            ((TextView) mSmart.findViewById(R.id.button)).setText(R.string.on);
            mSmart.findViewById(R.id.background).setVisibility(View.VISIBLE);
        } else {
            ((TextView) mSmart.findViewById(R.id.button)).setText(R.string.off);
            mSmart.findViewById(R.id.background).setVisibility(View.INVISIBLE);
        }

		mFlashNormal = findViewById(R.id.include_light_normal);
		button = (Button) mFlashNormal.findViewById(R.id.button);
		button.setTag(4);
		button.setOnClickListener(this);
		// Pattern cards keep a fixed label; only their background shows the selection.
		button.setText(R.string.mode_normal);

		// No mode1 or mode3 check is needed here, because lightMode flags are only ever set when
		// one of them holds.
		if (lightMode1) {
			mFlashNormal.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashNormal.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		mFlashAlarm = findViewById(R.id.include_light_alarm);
		button = (Button) mFlashAlarm.findViewById(R.id.button);
		button.setTag(5);
		button.setOnClickListener(this);
		button.setText(R.string.mode_alarm);

		if (lightMode2) {
			mFlashAlarm.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashAlarm.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		mFlashStrobe = findViewById(R.id.include_light_strobe);
		button = (Button) mFlashStrobe.findViewById(R.id.button);
		button.setTag(6);
		button.setOnClickListener(this);
		button.setText(R.string.mode_strobe);
		if (lightMode3) {
			mFlashStrobe.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashStrobe.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		ImageView iv = (ImageView) mGroupConnection.findViewById(R.id.img_location_icon);
		// Spins the location icon with a linear interpolator, so the rotation runs at constant
		// speed.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.set_rotation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin); 
		iv.startAnimation(operatingAnim);
		
		// Must stay after mTextLocation and mBtnConn are assigned above, because updateConnection
		// writes to both.
		updateConnection();
	}
	
	/**
	 * Repaints the cards from the current flags, re-deriving them first when connected; called
	 * from onDataResponse after a device-state response.
	 */
	public void updateButton() {
		if (getStatus() == ConnectionStatus.CONNECTED) {
			updateModesBaseConnectedCar();
		}

		if (mode1) {
			((TextView) mNormal.findViewById(R.id.button)).setText(R.string.on);
			mNormal.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			((TextView) mNormal.findViewById(R.id.button)).setText(R.string.off);
			mNormal.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		if (mode2) {
			((TextView) mLightOn.findViewById(R.id.button)).setText(R.string.on);
			mLightOn.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			((TextView) mLightOn.findViewById(R.id.button)).setText(R.string.off);
			mLightOn.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

        if (mode3) {
            ((TextView) mSmart.findViewById(R.id.button)).setText(R.string.on);
            mSmart.findViewById(R.id.background).setVisibility(View.VISIBLE);
        } else {
            ((TextView) mSmart.findViewById(R.id.button)).setText(R.string.off);
            mSmart.findViewById(R.id.background).setVisibility(View.INVISIBLE);
        }

		// For example, with mode2 true every pattern background is hidden whatever the lightMode
		// flags hold.
		if ((mode1||mode3)&&lightMode1) {
			mFlashNormal.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashNormal.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		if ((mode1||mode3)&&lightMode2) {
			mFlashAlarm.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashAlarm.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

		if ((mode1||mode3)&&lightMode3) {
			mFlashStrobe.findViewById(R.id.background).setVisibility(View.VISIBLE);
		} else {
			mFlashStrobe.findViewById(R.id.background).setVisibility(View.INVISIBLE);
		}

	}
	
	void updateConnection() {
		// Shows Constants.location as it stands, then picks the label from the current connection
		// status.
		mTextLocation.setText(Constants.location);

		if (getStatus() == ConnectionStatus.CONNECTED) {
			mBtnConn.setText(R.string.connected);
		} else {
			mBtnConn.setText(R.string.disconnected);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both connection callbacks are empty, so the connection label is only set by updateConnection
	 * during init.
	 */
	@Override
	public void onConnected() {}

	@Override
	public void onDisconnected() {}

	@Override
	public void onDataResponse(DeviceInfo deviceInfo) {
		// Only device-state responses trigger a repaint; other response codes are ignored.
		switch(deviceInfo.getResponseCode()) {
			case ContentUtils.COMMAND_SET_DEVICE_STATE:
				updateButton();
				break;
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;

			case R.id.button:
				// tags 1-3 select the light mode, tags 4-6 the front light state
				if (((Integer)v.getTag()) == 1) {
					if (getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setLightMode(getCurrentDeviceInfo(), 0);
					}
				} else if (((Integer)v.getTag()) == 2) {
					if (getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setLightMode(getCurrentDeviceInfo(), 1);
					}
				} else if (((Integer)v.getTag()) == 3) {
					if (getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setLightMode(getCurrentDeviceInfo(), 2);
					}
				} else if (((Integer)v.getTag()) == 4) {
					// Tags 4, 5 and 6 send front-light states 1, 2 and 3. They are ignored unless
					// connected and in mode1 or mode3, matching the state in which updateButton
					// highlights these cards.
					if ((mode1||mode3)&&getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setFrontLightState(getCurrentDeviceInfo(), 1);
					}
				} else if (((Integer)v.getTag()) == 5) {
					if ((mode1||mode3)&&getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setFrontLightState(getCurrentDeviceInfo(), 2);
					}
				} else if (((Integer)v.getTag()) == 6) {
					if ((mode1||mode3)&&getStatus() == ConnectionStatus.CONNECTED) {
						getBleService().setFrontLightState(getCurrentDeviceInfo(), 3);
					}
				}
				break;

            default:
                break;
        }
    }

    /**
     * Rebuilds all six flags from scratch out of getCarData(), so values from an earlier car state
     * never survive. smartLightMode takes priority over the head and tail light fields.
     */
    void updateModesBaseConnectedCar() {
		mode1=false;
		mode2=false;
		mode3=false;
        lightMode1=false;
        lightMode2=false;
        lightMode3=false;

        CarData car = getCarData();

        if (car.smartLightMode) {
            mode1 = true;
        } else {
            // For example, headlightOn true with taillightOn false sets no mode flag and only
            // logs. Because neither mode1 nor mode3 holds, all pattern flags stay false as well.
            if (!car.headlightOn && !car.taillightOn) {
                mode2 = true;
            } else if (car.headlightOn && car.taillightOn) {
                mode3 = true;
            } else {
                CWUtils.Log("##############347");
            }
        }

        if (mode1 || mode3) {

            // A headLightMode outside 1 to 3 leaves all pattern flags false.
            if (car.headLightMode == 1) {
                lightMode1 = true;
            } else if (car.headLightMode == 2) {
                lightMode2 = true;
            } else if (car.headLightMode == 3) {
                lightMode3 = true;
            }
        }
    }
}
