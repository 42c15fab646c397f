/*
 * Hosts the main screen: a sliding left menu filled by a DrawerFragment, a content area that holds
 * one page fragment at a time, a custom action bar, and two warning panels that slide over the
 * content. Drawer taps arrive in onFragmentInteraction, which turns the position into an
 * Index_Page, updates the action bar and swaps the fragment kept in mFragment. Ride mode buttons
 * call back here, and the activity casts mFragment to HomeFragment to send a gear value through
 * getBleService and open TravelingActivity. Each warning panel waits for the first layout, is slid
 * off screen, and is slid back in through mHandler messages.
 */
package com.renretro.coswheelcar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renretro.coswheelcar.component.RideModeBtnView;
import com.renretro.coswheelcar.component.RideModeBtnViewSpecial;
import com.renretro.coswheelcar.fragment.BaseFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Locale;

public class MainSlidingActivity extends SlidingFragmentActivity implements View.OnClickListener,HomeFragment.OnFragmentInteractionListener,DrawerFragment.OnFragmentInteractionListener
        ,TravelsFragment.OnFragmentInteractionListener
        ,CommunityFragment.OnFragmentInteractionListener,HealthFragment.OnFragmentInteractionListener,AboutFragment.OnFragmentInteractionListener
        ,StoreFragment.OnFragmentInteractionListener
        ,RideModeBtnView.RideModeCallbacks
        ,RideModeBtnViewSpecial.RideModeSpecialCallbacks
{
    /**
     * The fragment now shown in content_frame. Each init* page method replaces it. The ride mode
     * callbacks cast it to HomeFragment, so they must only fire while the Home page is shown, or
     * the cast throws ClassCastException.
     */
    private Fragment mFragment = null;
    private ImageButton mActionLeft;
    private ImageButton mActionRight;
    private TextView mActionTitle;
    private View mActionSearch;
    private View mActionBar;

    /**
     * Set to this activity in onCreate.
     */
    public static MainSlidingActivity instance;

    /**
     * The drawer position is used as the ordinal: 0 HOME, 1 LOCUS, 2 DETECT, 3 STORE, 4 ABOUT.
     * Reordering these constants changes which page each drawer row opens.
     */
    public enum Index_Page{
        HOME,LOCUS,DETECT,STORE,ABOUT
    }

    private Button mETSearch;

    /**
     * The page whose action bar is shown. It can hold ABOUT after a STORE tap outside Chinese
     * locales.
     */
    private Index_Page mCurPage;

    private View mSpeedWarn;
    private View mBatteryWarn;
    private boolean mHasWarnBattery;
    private View mMoveViewBg;
    private View mActionLine;

    /**
     * Runs on the thread that created the activity, so the view changes below happen on the UI
     * thread. what 1 moves the speed panel's real position to the right edge, 2 slides the speed
     * panel in, and 3 slides the battery panel in.
     */
    Handler mHandler = new Handler(){
        public void dispatchMessage(Message msg) {
            if (msg.what == 1){
                CWUtils.Log("##############:Speed x="+mSpeedWarn.getX()+" y="+mSpeedWarn.getY()+" width="+mSpeedWarn.getWidth()+" heigh="+mSpeedWarn.getHeight());
                View content_view = findViewById(R.id.content_frame);
                mSpeedWarn.setX(content_view.getWidth());
                mSpeedWarn.setY(0);
            }else if (msg.what == 2) {
                CWUtils.Log("Speed x="+mSpeedWarn.getX()+" y="+mSpeedWarn.getY()+" width="+mSpeedWarn.getWidth()+" heigh="+mSpeedWarn.getHeight());
                View content_view = findViewById(R.id.content_frame);
                CWUtils.Log("content_frame x="+content_view.getX()+" y="+content_view.getY()+" width="+content_view.getWidth()+" heigh="+content_view.getHeight());
                // Slide the speed warning in from the right edge
                Animation animation = new TranslateAnimation(content_view.getWidth(), 0, 0, 0);
                animation.setDuration(1000);
                // fillAfter keeps the panel at the end offset after the animation, so it stays in
                // view until the next animation.
                animation.setFillAfter(true);
                // Drops any running close animation so the new one starts from the content-width
                // offset.
                mSpeedWarn.clearAnimation();
                mSpeedWarn.startAnimation(animation);
            }else if (msg.what == 3) {
                CWUtils.Log("Speed x="+mBatteryWarn.getX()+" y="+mBatteryWarn.getY()+" width="+mBatteryWarn.getWidth()+" heigh="+mBatteryWarn.getHeight());
                View content_view = findViewById(R.id.content_frame);
                CWUtils.Log("content_frame x="+content_view.getX()+" y="+content_view.getY()+" width="+content_view.getWidth()+" heigh="+content_view.getHeight());
                // Slide the battery warning in from the left edge
                Animation animation = new TranslateAnimation(-content_view.getWidth(), 0, 0, 0);
                animation.setDuration(1000);
                animation.setFillAfter(true);
                mBatteryWarn.clearAnimation();
                mBatteryWarn.startAnimation(animation);
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The screen stays on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = this;
        // Reset to false on each creation.
        mHasWarnBattery = false;
        // Set before init(), because setupActionBar() reads it to lay out the bar for the first
        // page.
        mCurPage = Index_Page.HOME;
		initSlidingMenu(savedInstanceState);
		init();
		
		CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");
	}

	/**
	 * Sets up the SlidingMenu geometry, the content layout with the Home page, and the drawer
	 * layout, in that order.
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // The menu fades by 35 % of its opacity as it slides.
        getSlidingMenu().setFadeDegree(0.35f);

		// Must come before initHome(), so that R.id.content_frame exists when the Home fragment
		// transaction runs.
		setContentView(R.layout.content_frame);

        initHome();

		// The drawer fragment goes into menu_frame, the view behind the content that the sliding
		// menu reveals.
		setBehindContentView(R.layout.menu_frame);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		DrawerFragment drawerFragment = new DrawerFragment();
		t.replace(R.id.menu_frame, drawerFragment);
		t.commit();

	}

	/**
	 * Binds the action bar views, sets up the search entry, and arms the one-time layout listeners
	 * for the backdrop and both warning panels. It needs the content layout already set by
	 * initSlidingMenu.
	 */
	public void init() {
		mActionBar = findViewById(R.id.action_title);
		
		mActionLeft = (ImageButton) mActionBar.findViewById(R.id.btn_left);
		mActionLeft.setOnClickListener(this);
		mActionRight = (ImageButton) mActionBar.findViewById(R.id.btn_right);
		mActionRight.setOnClickListener(this);
		mActionTitle = (TextView) mActionBar.findViewById(R.id.text_title);
		mActionSearch = mActionBar.findViewById(R.id.group_search);
        mActionLine = mActionBar.findViewById(R.id.bottom_line);

		mETSearch = (Button) mActionSearch.findViewById(R.id.searchET);
        mETSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainSlidingActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        mMoveViewBg = findViewById(R.id.move_view_bg);
        // Runs after the first layout pass, when content_frame has a real width. Calling
        // closeSpeedWarn earlier would animate by a width of 0 and leave the panel in view.
        mMoveViewBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMoveViewBg.setAlpha(0);
                // Removes itself so the backdrop is hidden and the speed panel closed only once,
                // not on every later layout.
                mMoveViewBg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                closeSpeedWarn();
            }
        });
		setupActionBar();
        initSpeedWarn();
        initBatteryWarn();
	}
	
	/**
	 * HOME shows the right button and the search box and hides the title and bottom line. Every
	 * other page shows its title and the line and hides the right button and search. DETECT uses
	 * the setup string. On HOME the title text is still set, but it is invisible.
	 */
	public void setupActionBar() {
        switch (mCurPage){
            case HOME:
                mActionRight.setVisibility(View.VISIBLE);
                mActionTitle.setText(R.string.home);
                mActionTitle.setVisibility(View.INVISIBLE);
                mActionSearch.setVisibility(View.VISIBLE);
                mActionLine.setVisibility(View.INVISIBLE);
                break;
            case LOCUS:
                mActionRight.setVisibility(View.INVISIBLE);
                mActionTitle.setText(R.string.locus);
                mActionTitle.setVisibility(View.VISIBLE);
                mActionSearch.setVisibility(View.INVISIBLE);
                mActionLine.setVisibility(View.VISIBLE);
                break;
            case STORE:
                mActionRight.setVisibility(View.INVISIBLE);
                mActionTitle.setText(R.string.store);
                mActionTitle.setVisibility(View.VISIBLE);
                mActionSearch.setVisibility(View.INVISIBLE);
                mActionLine.setVisibility(View.VISIBLE);
                break;
            case DETECT:
                mActionRight.setVisibility(View.INVISIBLE);
                mActionTitle.setText(R.string.setup);
                mActionTitle.setVisibility(View.VISIBLE);
                mActionSearch.setVisibility(View.INVISIBLE);
                mActionLine.setVisibility(View.VISIBLE);
                break;
            case ABOUT:
                mActionRight.setVisibility(View.INVISIBLE);
                mActionTitle.setText(R.string.about);
                mActionTitle.setVisibility(View.VISIBLE);
                mActionSearch.setVisibility(View.INVISIBLE);
                mActionLine.setVisibility(View.VISIBLE);
                break;
            // Index_Page has no other values, so this branch does nothing.
            default:
                break;
        }
	}

	/**
	 * The left button opens or closes the sliding menu, and the right button opens LightActivity.
	 * Clicks from any other view fall through and do nothing.
	 */
	@Override
	public void onClick(View v) {
        Intent intent = null;
		switch (v.getId()) {
		
		case R.id.btn_left:
			toggle();
			break;
		case R.id.btn_right:
			intent = new Intent(this,LightActivity.class);
			startActivity(intent);
			break;
		}

	}
	
	/**
	 * position must be 0 to 4, or Index_Page.values()[position] throws
	 * ArrayIndexOutOfBoundsException. The menu toggles before the same-page check, so tapping the
	 * current page only closes the drawer.
	 */
	@Override
	public void onFragmentInteraction(int position) {
		CWUtils.Log("Position:" + position);
        toggle();
        // Compares with mCurPage after any remap. After STORE became ABOUT outside Chinese
        // locales, tapping STORE again gives 3, which is not ABOUT, so the About fragment is
        // rebuilt.
        if (Index_Page.values()[position] == mCurPage) return;

        mCurPage = Index_Page.values()[position];
        // Outside Chinese locales the store entry shows the About page, and its title.
        if (mCurPage == Index_Page.STORE && !isZh(this)) mCurPage = Index_Page.ABOUT;
        setupActionBar();

        // Branches on the raw position, not on mCurPage, so STORE needs its own locale check
        // below.
        if (Index_Page.values()[position] == Index_Page.HOME) {
            initHome();
        }else if (Index_Page.values()[position] == Index_Page.LOCUS){
            initLocus();
        }else if (Index_Page.values()[position] == Index_Page.DETECT){
            initInformation();
        }else if (Index_Page.values()[position] == Index_Page.STORE){
            // The store page is only offered for Chinese locales
            if (isZh(this))
                initStore();
            else
                initAbout();
        }else if (Index_Page.values()[position] == Index_Page.ABOUT){
            initAbout();
        }
	}

    /**
     * Tests whether the resource configuration's language code ends with "zh". "zh" gives true and
     * "en" gives false.
     */
    public boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
	
	/**
	 * The per-fragment interaction callbacks below are required by the listener interfaces and do
	 * nothing here.
	 */
	@Override
	public void onHomeFragmentInteraction(Uri uri) {
		
	}

	@Override
	public void onTravelFragmentInteraction(Uri uri) {
		
	}

	@Override
	public void onCommunityFragmentInteraction(Uri uri) {
		
	}

	@Override
	public void onInformationFragmentInteraction(Uri uri) {
		
	}

	@Override
	public void onAboutFragmentInteraction(Uri uri) {
		
	}


    /**
     * Works only when the Home fragment reports CONNECTED. Button positions map to gear values
     * 1→1, 2→3 and 3→2. The TravelingActivity extra "mode" carries the raw position, not the gear.
     * For example, position 2 in an allowed country sends gear 3 and opens TravelingActivity with
     * mode 2.
     */
    @Override
    public void onRideModeSelected(int position) {
        Log.i("################","Click pos="+position);
        HomeFragment homeFragment = (HomeFragment)mFragment;
        if (homeFragment.getStatus() == BaseFragment.ConnectionStatus.CONNECTED) {
            if (homeFragment.getStatus() == BaseFragment.ConnectionStatus.CONNECTED){
                if (position == 1) {
                    homeFragment.getBleService().setGearState(homeFragment.getCurrentDeviceInfo(), 1);
                } else if (position == 2) {
                    // Special select mode 3 dialog
                    if(LocalConfig.country.contains("Singapore") || LocalConfig.country.contains("singapore") || LocalConfig.country.contains("SINGAPORE") || LocalConfig.country.contains("新加坡")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.mode3_alert_banned);
                        builder.setTitle(R.string.warn);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }else if("".equals(LocalConfig.country)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.mode3_alert_no_location);
                        builder.setTitle(R.string.warn);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    else
                    {
                        homeFragment.getBleService().setGearState(homeFragment.getCurrentDeviceInfo(), 3);
                    }
                } else if (position == 3) {
                    homeFragment.getBleService().setGearState(homeFragment.getCurrentDeviceInfo(), 2);
                }
            }

            // Reached for any position while connected, unless one of the alerts returned early. A
            // position other than 1 to 3 opens TravelingActivity without sending a gear.
            Intent intent = new Intent(MainSlidingActivity.this, TravelingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mode",position);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Opens TravelingActivity before sending the gear, which is the reverse of onRideModeSelected.
     * Positions 1 and 3 send gears 1 and 2. Any other position, including 2, opens the activity
     * but sends no gear.
     */
    @Override
    public void onRideModeSpecialSelected(int position) {
        Log.i("################","Click pos="+position);
        HomeFragment homeFragment = (HomeFragment)mFragment;
        if (homeFragment.getStatus() == BaseFragment.ConnectionStatus.CONNECTED) {
            Intent intent = new Intent(MainSlidingActivity.this, TravelingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mode",position);
            intent.putExtras(bundle);
            startActivity(intent);
            if (homeFragment.getStatus() == BaseFragment.ConnectionStatus.CONNECTED) {
                if (position == 1) {
                    homeFragment.getBleService().setGearState(homeFragment.getCurrentDeviceInfo(), 1);
                } else if (position == 3) {
                    homeFragment.getBleService().setGearState(homeFragment.getCurrentDeviceInfo(), 2);
                }
            }
        }
    }

    /**
     * Each init* page method below follows the same steps: call onDestroy on the current fragment,
     * create a new page fragment, store it in mFragment, and replace content_frame with it. A page
     * fragment is never reused, so returning to a page builds a fresh instance.
     */
    public void initHome() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new HomeFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);

        t.commit();
    }

    public void initLocus() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new TravelsFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);
        t.commit();
    }

    /**
     * No drawer position leads here from onFragmentInteraction.
     */
    public void initCommunity() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new CommunityFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);

        t.commit();
    }

    public void initInformation() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new HealthFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);

        t.commit();
    }

    public void initAbout() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new AboutFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);
        t.commit();
    }

    public void initStore() {
        if (mFragment != null) mFragment.onDestroy();
        mFragment = new StoreFragment();
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.content_frame, mFragment);
        t.commit();
    }

    /**
     * findViewById runs only while the field is null, so repeated calls reuse the same view. The
     * listener closes the panel once, after the first layout, when the content width is known.
     */
    public void initSpeedWarn() {
        if (mSpeedWarn==null){
            mSpeedWarn = findViewById(R.id.warn_speed);
            CWUtils.Log("initSpeedWarn");
        }

        mSpeedWarn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSpeedWarn.setAlpha(0);
                mSpeedWarn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                closeSpeedWarn();
            }
        });
    }

    /**
     * Shows the dark backdrop and the panel, then posts message 2 so the slide-in runs on the next
     * pass of the handler's message loop.
     */
    public void openSpeedWarn(){
        if (mSpeedWarn==null){
            mSpeedWarn = findViewById(R.id.warn_speed);
            CWUtils.Log("openSpeedWarn");
        }

        mMoveViewBg.setAlpha(1);
        mSpeedWarn.setAlpha(1);
        Message msg = new Message();
        msg.what = 2;
        mHandler.sendMessage(msg);

    }

    /**
     * Hides the backdrop at once, then slides the panel right by the full content width. fillAfter
     * keeps it there, but the view's real X is unchanged, so the panel moves off screen only
     * visually.
     */
    public void closeSpeedWarn(){
        if (mSpeedWarn==null){
            mSpeedWarn = findViewById(R.id.warn_speed);
            CWUtils.Log("closeSpeedWarn");
        }
        mMoveViewBg.setAlpha(0);
        View content_view = findViewById(R.id.content_frame);
        Animation animation = new TranslateAnimation(0, content_view.getWidth(),0, 0);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        mSpeedWarn.startAnimation(animation);
    }

    /**
     * Same setup as initSpeedWarn, but the panel is closed toward the left.
     */
    public void initBatteryWarn() {
        if (mBatteryWarn==null){
            mBatteryWarn = findViewById(R.id.warn_battery);
            CWUtils.Log("initBatteryWarn");
        }

        mBatteryWarn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBatteryWarn.setAlpha(0);
                mBatteryWarn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                closeBatteryWarn();
            }
        });
    }

    /**
     * Like openSpeedWarn, but message 3 slides the battery panel in from the left.
     */
    public void openBatteryWarn(){
        if (mBatteryWarn==null){
            mBatteryWarn = findViewById(R.id.warn_battery);
            CWUtils.Log("openBatteryWarn");
        }
        mMoveViewBg.setAlpha(1);
        mBatteryWarn.setAlpha(1);
        Message msg = new Message();
        msg.what = 3;
        mHandler.sendMessage(msg);

    }

    /**
     * Shares mMoveViewBg with the speed panel, so closing either panel hides the backdrop, even if
     * the other panel is still open.
     */
    public void closeBatteryWarn(){
        if (mBatteryWarn==null){
            mBatteryWarn = findViewById(R.id.warn_battery);
            CWUtils.Log("closeBatteryWarn");
        }
        mMoveViewBg.setAlpha(0);
        View content_view = findViewById(R.id.content_frame);
        // With a content width of 1080 px, the panel ends 1080 px left of its place and stays
        // there because of fillAfter.
        Animation animation = new TranslateAnimation(0, -(content_view.getWidth()),0, 0);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        mBatteryWarn.startAnimation(animation);
    }



}
