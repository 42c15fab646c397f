/*
 * Shows a sign-in screen with ShareSDK social login buttons, a skip button that opens
 * MainSlidingActivity, and a button that opens a web page. onCreate wires the buttons, chooses
 * which pair of platform groups to show based on the system language, asks for coarse location
 * permission on Android 6.0 and later, and builds a Google API client for location services. The
 * client connects in onStart and disconnects in onStop. Once it is connected and a location
 * permission is held, onConnected reads the last known fix. The Facebook and Twitter captions
 * follow ShareSDK's auth state and are refreshed on resume, after login callbacks and whenever
 * mHandler dispatches.
 */
package com.renretro.coswheelcar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.login.demo.login.LoginApi;
import cn.sharesdk.login.demo.login.OnLoginListener;
import cn.sharesdk.login.demo.login.Tool;
import cn.sharesdk.login.demo.login.UserInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;

/**
 * Serves as the click listener for every button and as the Google API client's connection and
 * failure callback; its LocationListener callback does nothing.
 */
public class LoginActivity2 extends FragmentActivity implements View.OnClickListener,  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{
    private View mNodeTitle;
    private Button mSkipBtn;
    /**
     * Static handle to the most recently created instance, assigned in onCreate; nothing in this
     * class resets it.
     */
    public static LoginActivity2 instance = null;
    private Button mFacebookBtn;
    private Button mTwitter;
    private Button mQQBtn;
    private Button mWeixinBtn;
    private FrameLayout mGroupFacebook;
    private FrameLayout mGroupTwitter;
    private FrameLayout mGroupQQ;
    private FrameLayout mGroupWeixin;


    /**
     * Built once in onCreate behind a null check, then connected and disconnected repeatedly as
     * the activity starts and stops.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private Button mRenretro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        // ShareSDK must be initialised before init(), because init() looks up platforms through
        // getPlatformByName to set the button captions.
        ShareSDK.initSDK(this);
        init();
        CWUtils.applyFontToButton(this,getWindow().getDecorView(), "font/normal.otf");
        // The permission dialog is asynchronous, so the grant may arrive after the client has
        // connected; onRequestPermissionsResult covers that case.
        openGPS();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-reads auth state on every resume, so a login or logout that finished while the
        // activity was hidden shows up on return.
        updateButtonStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing the flag gives each start one reconnect attempt in onConnectionFailed.
        mConnectRetried = false;
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client; a client whose connection failed is left alone.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        // Class name and numeric id are joined with no separator, e.g.
        // "android.widget.Button2131230800".
        CWUtils.Log("On click:" + v.getClass().getName() + v.getId());
        switch (v.getId()){
            case R.id.btn_login_facebook:
                // If Facebook is already authorised, the caption is set back to "Facebook" before
                // login starts; the login listener sets it again from the auth state afterwards.
                if (getPlatformByName("Facebook").isAuthValid()) {
                    mFacebookBtn.setText("Facebook");
                }
                login("Facebook");
                break;
            case R.id.btn_skip:
                startControlActivity();
                break;
            case R.id.btn_login_qq:
                login("QQ");
                break;
            case R.id.btn_login_twitter:
                if (getPlatformByName("Twitter").isAuthValid()) {
                    mTwitter.setText("Twitter");
                }
                login("Twitter");
                break;
            case R.id.btn_login_weichat:
                login("Wechat");
                break;
            case R.id.btn_renretro:
                // Hands the address to whichever app handles ACTION_VIEW for http links, usually a
                // browser.
                Uri uri = Uri.parse("http://www.brandsite.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Requires setContentView to have run, since every findViewById here must find its view.
     * Hidden groups use INVISIBLE, not GONE, so they keep their space in the layout.
     */
    private void init() {
        mNodeTitle = findViewById(R.id.title_head);
        mSkipBtn = (Button) findViewById(R.id.btn_skip);
        mSkipBtn.setOnClickListener(this);
        mFacebookBtn = (Button) findViewById(R.id.btn_login_facebook);
        mFacebookBtn.setOnClickListener(this);
        mTwitter= (Button) findViewById(R.id.btn_login_twitter);
        mTwitter.setOnClickListener(this);
        mQQBtn = (Button) findViewById(R.id.btn_login_qq);
        mQQBtn.setOnClickListener(this);
        mWeixinBtn = (Button) findViewById(R.id.btn_login_weichat);
        mWeixinBtn.setOnClickListener(this);
        mRenretro = (Button) findViewById(R.id.btn_renretro);
        mRenretro.setOnClickListener(this);

        // Needs ShareSDK to list a platform whose name contains "Facebook" and that passes the
        // filter in getPlatformByName.
        if (getPlatformByName("Facebook").isAuthValid()) {
            mFacebookBtn.setText("Logout Facebook");
        } else {
            mFacebookBtn.setText("Facebook");
        }
        if (getPlatformByName("Twitter").isAuthValid()) {
            mTwitter.setText("Logout Twitter");
        } else {
            mTwitter.setText("Twitter");
        }

        mGroupFacebook= (FrameLayout) findViewById(R.id.group_login_facebook);
        mGroupTwitter= (FrameLayout) findViewById(R.id.group_login_twitter);
        mGroupQQ= (FrameLayout) findViewById(R.id.group_login_qq);
        mGroupWeixin= (FrameLayout) findViewById(R.id.group_login_weixin);

        // A Chinese system shows QQ and WeChat; any other language shows Facebook and Twitter.
        if (CWUtils.isChineseSystem(this)) {
            mGroupFacebook.setVisibility(View.INVISIBLE);
            mGroupTwitter.setVisibility(View.INVISIBLE);
            mGroupQQ.setVisibility(View.VISIBLE);
            mGroupWeixin.setVisibility(View.VISIBLE);
        } else {
            mGroupFacebook.setVisibility(View.VISIBLE);
            mGroupTwitter.setVisibility(View.VISIBLE);
            mGroupQQ.setVisibility(View.INVISIBLE);
            mGroupWeixin.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the title's inner linearLayout by giving it a left margin scaled to the title width,
     * and logs its position before and after.
     */
    private void adjustDrawerLogoGroup() {
        View linearLayout = mNodeTitle.findViewById(R.id.linearLayout);
        float x = linearLayout.getX();
        float y = linearLayout.getY();
        int h = mNodeTitle.getHeight();
        int w = mNodeTitle.getWidth();
        CWUtils.Log("x:" + x + " y:"+ y + " h:" + h + " w:"+w );
        // Integer division makes the margin a multiple of 200: a width of 1080 gives 1080/600 = 1,
        // so 200; a width of 599 gives 0.
        float newX = w/600 * 200;

        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)linearLayout.getLayoutParams();
        l.setMargins((int)newX, 0, 0, 0);
        linearLayout.setLayoutParams(l);
        // getX reports the old position until the next layout pass applies the new margin, so this
        // second log repeats the first values.
        x = linearLayout.getX();
        y = linearLayout.getY();
        CWUtils.Log("x:" + x + " y:"+ y + " h:" + h + " w:"+w );
    }

    /**
     * This activity stays on the back stack, so Back returns to the login screen.
     */
    public void startControlActivity() {
        Intent intent = new Intent(this, MainSlidingActivity.class);
        startActivity(intent);
    }

    public void loginWithFacebook() {
    }

    /**
     * Creates a new LoginApi on each call. The listener only refreshes captions, and it matches
     * the platform by substring.
     */
    private void login(String name) {
        LoginApi api = new LoginApi();
        //设置登陆的平台后执行登陆的方法
        api.setPlatform(name);
        api.setOnLoginListener(new OnLoginListener() {
                public boolean onLogin(String platform, HashMap<String, Object> res) {
                    if (platform.contains("Facebook")) {
                        if (getPlatformByName("Facebook").isAuthValid()) {
                            mFacebookBtn.setText("Logout Facebook");
                        } else {
                            mFacebookBtn.setText("Facebook");
                        }
                    } else if (platform.contains("Twitter")) {
                        if (getPlatformByName("Twitter").isAuthValid()) {
                            mTwitter.setText("Logout Twitter");
                        } else {
                            mTwitter.setText("Twitter");
                        }
                    }
                    // Returns true for every platform, including QQ and WeChat, whose captions are
                    // never changed.
                    return true;
                }

                // Accepts every registration without doing anything further.
                public boolean onRegister(UserInfo info) {
                    return true;
                }
            }
        );
        api.login(this);
    }

    /**
     * Returns the first listed platform whose name contains the given text, skipping
     * CustomPlatform instances and any platform Tool.canGetUserInfo rejects. Returns null when the
     * list is null or nothing matches.
     */
    private Platform getPlatformByName(String name) {
        Platform[] platformList = ShareSDK.getPlatformList();
        if (platformList != null) {
            for (Platform p: platformList) {
                if (Tool.canGetUserInfo(p) && !(p instanceof CustomPlatform)) {
                    if (p.getName().contains(name)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every message, whatever its what, refreshes the captions and opens the main screen. Because
     * dispatchMessage is overridden, Runnables posted to this handler take this path instead of
     * running.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            updateButtonStatus();
            startControlActivity();
        }
    };

    /**
     * Same caption logic as init() and the login listener, shared by onResume and mHandler.
     */
    private void updateButtonStatus() {
        if (getPlatformByName("Facebook").isAuthValid()) {
            mFacebookBtn.setText("Logout Facebook");
        } else {
            mFacebookBtn.setText("Facebook");
        }

        if (getPlatformByName("Twitter").isAuthValid()) {
            mTwitter.setText("Logout Twitter");
        } else {
            mTwitter.setText("Twitter");
        }
    }

    /**
     * Does nothing below API 23 or when coarse location is already granted. Otherwise it shows an
     * explanation dialog and requests the permission when that dialog is dismissed, whether by OK
     * or by Back.
     */
    public void openGPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CWUtils.Log("############## android6.0");
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect Bluetooth.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Repeated check because requestPermissions exists only from API 23.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Request code 123 is the one matched in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Returns true when at least one of the GPS or network providers is enabled.
     */
    public static final boolean isGpsEnable(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }

    public void openLocation() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Uses 123 as well, but an activity result arrives through onActivityResult, not
        // onRequestPermissionsResult.
        startActivityForResult(intent, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // results are empty when the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted after the client connected: locate now
                    if (mGoogleApiClient.isConnected()) {
                        // Runs the connected path by hand so the fix is read now rather than on
                        // the next connection; the bundle argument is never used.
                        onConnected(null);
                    }
                } else {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough; without both it logs and returns before
        // touching the location API.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CWUtils.Log("########### no permission to locate");
            return;
        }
        // Returns only a cached fix without requesting a new one, so it can be null when the
        // device has no recent location.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            CWUtils.Log("########### latitude:" + mLastLocation.getLatitude() + " longtitude:" + mLastLocation.getLongitude() + " country:" );
            LocationUtils.getCNBylocation(this);
        } else {
            CWUtils.Log("########### no location detected");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Missing or outdated Play services fail again at once: one more try per start.
        if (!mConnectRetried) {
            // Set before reconnecting so that a second failure stops here; onStart clears it
            // again.
            mConnectRetried = true;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Limits onConnectionFailed to one reconnect per start.
     */
    private boolean mConnectRetried = false;

    /**
     * Written only in onConnected; stays null until a connection yields a cached fix.
     */
    private Location mLastLocation;
}
