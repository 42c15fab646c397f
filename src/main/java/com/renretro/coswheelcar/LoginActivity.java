/*
 * A login screen that looks up its input rows and buttons in init and sends every click to
 * onClick. The forgot-password and register buttons each open a hidden panel: an ExpandAnimation
 * resizes the panel while the rows above it slide up by the same distance and the rows outside the
 * panels dim. A later click reverses both moves. mStatus records whether a panel is opening, open,
 * closing or neither, and onClick reads it so that only one panel is open at a time. The skip
 * button starts MainSlidingActivity, and the login, submit and register handlers read the typed
 * text from their fields.
 */
package com.renretro.coswheelcar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renretro.coswheelcar.fragment.ButtonFragment;
import com.renretro.coswheelcar.fragment.InfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener and as the listener for both fragment types it hosts.
 */
public class LoginActivity extends FragmentActivity
        implements View.OnClickListener,
        InfoFragment.OnFragmentInteractionListener,
        ButtonFragment.OnFragmentInteractionListener {

    // View group
    private View mNodeTitle;
    /**
     * Each node is a row or button of the main form; the two groups are the panels that open below
     * it.
     */
    private View mNodeUser;
    private View mNodePw;
    private View mNodeLogin;
    private View mNodeForgetPw;
    private View mNodeRegister;
    private View mGroupForgetPw;
    private View mGroupRegister;
    private View mGroupBottom;

    // View
    private EditText mUserName;
    private EditText mUserPW;
    private Button mLoginBtn;
    private Button mFacebookBtn;
    private Button mForgetPWBtn;
    private Button mRegistBtn;
    private Button mSkipBtn;
    private Button mSubmitBtn;
    private Button mFillBtn;


    // Size
    private int mForgetPwHeight = 240;
    /**
     * Both panel sizes go through CWUtils.getHeight before use. The open and close methods use
     * that one value both as the panel's target height and as the distance the rows slide, so the
     * rows move exactly as far as the panel grows.
     */
    private int mRegisterHeight = 240;


    /**
     * Holds the views that drop to alpha 0.2 while a panel is open and return to 1 when it closes.
     * The two panels are not in the list, so they stay fully opaque.
     */
    private List<View> mFadeViewList = new ArrayList<>();

    /**
     * Opening and Closing states cover the 300 ms while animations run; only Normal and the Opened
     * states let onClick start a new one.
     */
    private enum OpenStatus {
        Normal,
        OpeningForgetPw,
        ClosingForgetPw,
        OpenedForgetPw,
        OpeningRegister,
        ClosingRegister,
        OpenedRegister
    }

    private OpenStatus mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be set before init wires the listeners, because onClick compares against it.
        mStatus = OpenStatus.Normal;
        init();

        // Runs after init so that the font reaches every button already in the inflated layout.
        CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");
    }


    @Override
    public void onClick(View v) {
        CWUtils.Log("On click:" + v.getClass().getName() + v.getId());

        // The groups open and close only from Normal and the two Opened states; a click while a
        // group is opening or closing does nothing, so a second animation cannot start halfway
        // through one.
        switch (v.getId()) {
            case R.id.title_head: // 標題
            case R.id.login_usr_name: // 帳號
            case R.id.login_usr_pw: // 密碼
            case R.id.fragment_login_btn: // 登入按鈕
                if (mStatus == OpenStatus.OpenedForgetPw) closeForgetPWGroup();
                else if (mStatus == OpenStatus.OpenedRegister) closeRegisterGroup();
                break;

            case R.id.btn_forget_pw: // 忘記密碼
                if (mStatus == OpenStatus.Normal) openForgetPWGroup();
                else if (mStatus == OpenStatus.OpenedForgetPw) closeForgetPWGroup();
                else if (mStatus == OpenStatus.OpenedRegister) closeRegisterGroup();
                break;

            case R.id.btn_register: // 註冊
                // The register group's own button has the same id: it registers.
                if (v == mFillBtn) register();
                else if (mStatus == OpenStatus.Normal) openRegisterGroup();
                else if (mStatus == OpenStatus.OpenedForgetPw) closeForgetPWGroup();
                else if (mStatus == OpenStatus.OpenedRegister) closeRegisterGroup();
                break;

            case R.id.btn_skip: // 直接開始
                startControlActivity();
                break;

            case R.id.button: // 登入按鈕, and the forgot-password group's submit button
                if (v == mSubmitBtn) submitInformation();
                else login();
                break;

            case R.id.btn_login_facebook:
                loginWithFacebook();
                break;

            default:
                break;
        }
    }


    private void init() {
        // Init the view groups
        mNodeTitle = findViewById(R.id.title_head);
        // Everything added here is dimmed when a panel opens; mGroupForgetPw and mGroupRegister
        // below are deliberately not added.
        mFadeViewList.add(mNodeTitle);
        mNodeUser = findViewById(R.id.login_usr_name);
        mFadeViewList.add(mNodeUser);
        mNodePw = findViewById(R.id.login_usr_pw);
        mFadeViewList.add(mNodePw);
        mNodeLogin = findViewById(R.id.fragment_login_btn);
        mFadeViewList.add(mNodeLogin);
        mNodeForgetPw = findViewById(R.id.btn_forget_pw);
        mFadeViewList.add(mNodeForgetPw);
        mNodeRegister = findViewById(R.id.btn_register);
        mFadeViewList.add(mNodeRegister);
        mGroupForgetPw = findViewById(R.id.layout_forgetpw);
        mGroupRegister = findViewById(R.id.layout_regist);
        mGroupBottom = findViewById(R.id.group_bottom);
        mFadeViewList.add(mGroupBottom);



        // Init the view
        mUserName = (EditText)mNodeUser.findViewById(R.id.info_input_txt);
        // Both rows include the same layout, so each EditText is found by searching within its own
        // row rather than the whole window.
        mUserPW = (EditText)mNodePw.findViewById(R.id.info_input_txt);



        mForgetPWBtn = (Button)findViewById(R.id.btn_forget_pw);
        mForgetPWBtn.setOnClickListener(this);
        mRegistBtn = (Button)findViewById(R.id.btn_register);
        mRegistBtn.setOnClickListener(this);
        mSkipBtn = (Button)findViewById(R.id.btn_skip);
        mSkipBtn.setOnClickListener(this);
        // R.id.button is also used inside the forgot-password panel, so the login button is looked
        // up within mNodeLogin only.
        mLoginBtn = (Button)mNodeLogin.findViewById(R.id.button);
        mLoginBtn.setOnClickListener(this);
        mFacebookBtn = (Button)findViewById(R.id.btn_login_facebook);
        mFacebookBtn.setOnClickListener(this);

        // The submit button sits three levels deep: the panel, its included layout, then the
        // send_btn wrapper that holds a view with id R.id.button.
        mSubmitBtn = (Button)(
                        mGroupForgetPw
                        .findViewById(R.id.include_forgetpw))
                        .findViewById(R.id.send_btn)
                        .findViewById(R.id.button);
        mSubmitBtn.setOnClickListener(this);

        // This button shares the id btn_register with the button that opens the panel, so it is
        // found within the register panel; onClick tells the two apart by comparing against this
        // field.
        mFillBtn = (Button)(
                mGroupRegister
                        .findViewById(R.id.include_register))
                        .findViewById(R.id.btn_register);
        mFillBtn.setOnClickListener(this);




        // Width and height are zero until the first layout pass, so the logo adjustment waits for
        // a global layout callback.
        mNodeTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the adjustment run once; otherwise the margin
                // change would trigger another layout and call it again.
                mNodeTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                adjustDrawerLogoGroup();
            }
        });







        ((ImageView)findViewById(R.id.login_usr_name).findViewById(R.id.info_img)).setImageResource(R.mipmap.email);
        // Both rows reuse one layout, so the icon and label are set here to make one an e-mail row
        // and the other a password row.
        TextView txtAccount =  (TextView)findViewById(R.id.login_usr_name).findViewById(R.id.info_txt);
        txtAccount.setText("E-mail:", TextView.BufferType.NORMAL);
        mUserName.setText("", TextView.BufferType.NORMAL);

        ((ImageView)findViewById(R.id.login_usr_pw).findViewById(R.id.info_img)).setImageResource(R.mipmap.lock);
        TextView txtPw =  (TextView)findViewById(R.id.login_usr_pw).findViewById(R.id.info_txt);
        txtPw.setText("PW:", TextView.BufferType.NORMAL);
        mUserPW.setText("", TextView.BufferType.NORMAL);
    }

    /**
     * Sets the left margin of the title's inner linearLayout from the title's measured width, then
     * logs its position before and after.
     */
    private void adjustDrawerLogoGroup() {
        View node = mNodeTitle.findViewById(R.id.linearLayout);
        float x = node.getX();
        float y = node.getY();
        int h = mNodeTitle.getHeight();
        int w = mNodeTitle.getWidth();
        CWUtils.Log("x:" + x + " y:" + y + " h:" + h +" w:" + w);

        // w / 600 is integer division, so the margin is a multiple of 200. For example, w = 1080
        // gives 1080 / 600 = 1, then 1 * 200 = 200; any w below 600 gives 0.
        float expectX = w / 600 * 200;

        RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams)node.getLayoutParams();
        // Only the left margin is set; top, right and bottom become zero.
        rel_btn.setMargins((int)expectX, 0, 0, 0);

        // Setting the params again makes the view request a new layout so the margin takes effect.
        node.setLayoutParams(rel_btn);
        x = node.getX();
        y = node.getY();
        CWUtils.Log("x:" + x + " y:" + y + " h:" + h +" w:" + w);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        CWUtils.Log(uri.toString());
    }


    /**
     * Slides a view by (offsetX, offsetY) over duration ms, then moves the view itself there. All
     * callers pass 0 for fromX, offsetX and fromY, so only vertical moves happen.
     */
    public void translateAnimate(final View view,
                                 long duration,
                                 final float fromX, final float offsetX,
                                 final float fromY, final float offsetY) {
        // The four values go to TranslateAnimation as from-X, to-X, from-Y and to-Y deltas, so the
        // view slides from (fromX, fromY) to (offsetX, offsetY) relative to where it sits.
        TranslateAnimation animation = new TranslateAnimation(fromX, offsetX, fromY, offsetY);
        animation.setDuration(duration);
        animation.setFillEnabled(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                CWUtils.Log("Start:" + view.getY());
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only shifts where the view is drawn, so on end the offsets
                // are added to the view's real X and Y to keep it where the animation finished.
                // For example, a view at Y = 500 with offsetY = -240 ends at Y = 260.
                float x, y;
                x = view.getX();
                x += offsetX;
                view.setX(x);

                y = view.getY();
                y += offsetY;
                view.setY(y);

                CWUtils.Log("End:" + view.getY());
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // setAnimation attaches the animation and startNow starts it at once, so every node
        // animated by the same open or close call starts together.
        view.setAnimation(animation);
        animation.startNow();
    }

    /**
     * Called from onClick only when mStatus is Normal. The panel and the rows all run for 300 ms,
     * so they finish together.
     */
    public void openForgetPWGroup() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_forgetpw);
        CWUtils.Log("openForgetPWGroup() Height:" + layout.getMeasuredHeight() + " X=" + layout.getX() + " Y=" + layout.getY());

        // Expand anim
        ExpandAnimation animation = new ExpandAnimation(layout, layout.getWidth(), layout.getWidth(), 0, CWUtils.getHeight(mForgetPwHeight));
        // The width is passed twice unchanged, followed by 0 and the scaled height;
        // closeForgetPWGroup passes those last two in the opposite order.
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The status changes when the animation starts, not when this method is called.
                mStatus = OpenStatus.OpeningForgetPw;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mStatus = OpenStatus.OpenedForgetPw;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(animation);

        // Translate anim
        translateAnimate(mNodeTitle, 300, 0, 0, 0, CWUtils.getHeight(-mForgetPwHeight));
        // Every row above the panel slides up by the panel's height; mNodeRegister is not moved
        // here, unlike in openRegisterGroup.
        translateAnimate(mNodeUser, 300, 0, 0, 0, CWUtils.getHeight(-mForgetPwHeight));
        translateAnimate(mNodePw, 300, 0, 0, 0, CWUtils.getHeight(-mForgetPwHeight));
        translateAnimate(mNodeLogin, 300, 0, 0, 0, CWUtils.getHeight(-mForgetPwHeight));
        translateAnimate(mNodeForgetPw, 300, 0, 0, 0, CWUtils.getHeight(-mForgetPwHeight));

        // Dimming happens at once when opening, but full alpha comes back only when the close
        // animation ends.
        for (View view: mFadeViewList) { view.setAlpha(0.2f); }


    }

    /**
     * Mirror of openForgetPWGroup: the same height and 300 ms duration with the signs reversed, so
     * the rows return to the Y they had before opening.
     */
    public void closeForgetPWGroup() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_forgetpw);
        CWUtils.Log("closeForgetPWGroup() Height:" + layout.getMeasuredHeight() + " X=" + layout.getX() + " Y=" + layout.getY());
        // Expand anim
        ExpandAnimation animation = new ExpandAnimation(layout,layout.getWidth(), layout.getWidth(),  CWUtils.getHeight(mForgetPwHeight),  0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStatus = OpenStatus.ClosingForgetPw;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Back to Normal only once the panel has finished, so clicks during the close do
                // nothing.
                mStatus = OpenStatus.Normal;
                for (View view: mFadeViewList) { view.setAlpha(1f); }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(animation);

        // Translate anim
        translateAnimate(mNodeTitle, 300, 0, 0, 0, CWUtils.getHeight(mForgetPwHeight));
        // The same five nodes that openForgetPWGroup moved, now moved down by the same amount.
        translateAnimate(mNodeUser, 300, 0, 0, 0, CWUtils.getHeight(mForgetPwHeight));
        translateAnimate(mNodePw, 300, 0, 0, 0, CWUtils.getHeight(mForgetPwHeight));
        translateAnimate(mNodeLogin, 300, 0, 0, 0, CWUtils.getHeight(mForgetPwHeight));
        translateAnimate(mNodeForgetPw, 300, 0, 0, 0, CWUtils.getHeight(mForgetPwHeight));
    }



    /**
     * Same sequence as openForgetPWGroup, but for the register panel; here the register button row
     * also slides up.
     */
    public void openRegisterGroup() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_regist);
        CWUtils.Log("openRegisterGroup() Height:" + layout.getMeasuredHeight() + " X=" + layout.getX() + " Y=" + layout.getY());

        // Expand anim
        ExpandAnimation animation = new ExpandAnimation(layout, layout.getWidth(), layout.getWidth(), 0, CWUtils.getHeight(mRegisterHeight));
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStatus = OpenStatus.OpeningRegister;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mStatus = OpenStatus.OpenedRegister;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(animation);

        // Translate anim
        translateAnimate(mNodeTitle, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        translateAnimate(mNodeUser, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        translateAnimate(mNodePw, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        translateAnimate(mNodeLogin, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        translateAnimate(mNodeForgetPw, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        // mNodeRegister moves here because the register panel opens below it as well.
        translateAnimate(mNodeRegister, 300, 0, 0, 0, CWUtils.getHeight(-mRegisterHeight));
        for (View view: mFadeViewList) { view.setAlpha(0.2f); }
    }

    public void closeRegisterGroup() {
        // Unlike the other three methods, this one sets the Closing state at once as well as at
        // animation start.
        mStatus = OpenStatus.ClosingRegister;
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_regist);
        CWUtils.Log("closeRegisterGroup() Height:" + layout.getMeasuredHeight() + " X=" + layout.getX() + " Y=" + layout.getY());
        // Expand anim
        ExpandAnimation animation = new ExpandAnimation(layout, layout.getWidth(), layout.getWidth(), CWUtils.getHeight(mRegisterHeight),  0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStatus = OpenStatus.ClosingRegister;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the Normal state and full alpha for every faded view, exactly as
                // closeForgetPWGroup does.
                mStatus = OpenStatus.Normal;
                for (View view: mFadeViewList) { view.setAlpha(1f); }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(animation);

        // Translate anim
        translateAnimate(mNodeTitle, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
        translateAnimate(mNodeUser, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
        translateAnimate(mNodePw, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
        translateAnimate(mNodeLogin, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
        translateAnimate(mNodeForgetPw, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
        // Moves the six nodes that openRegisterGroup moved back down, including mNodeRegister.
        translateAnimate(mNodeRegister, 300, 0, 0, 0, CWUtils.getHeight(mRegisterHeight));
    }


    /**
     * Starts the next screen without finishing this one, so Back returns to the login screen.
     */
    public void startControlActivity() {
        Intent nextActivity = new Intent(this, MainSlidingActivity.class);
        startActivity(nextActivity);
    }

    /**
     * Reads the e-mail and password typed into the two rows found in init.
     */
    public void login() {
        String userName = mUserName.getText().toString();
        String userPw = mUserPW.getText().toString();
    }

    public void loginWithFacebook() {
    }

    /**
     * Reads the account from row info_1 and the e-mail from row info_2 of the forgot-password
     * panel; each row is searched within the panel.
     */
    public void submitInformation() {
        String account = ((EditText) mGroupForgetPw.findViewById(R.id.info_1).findViewById(R.id.info_input_txt)).getText().toString();
        String email = ((EditText) mGroupForgetPw.findViewById(R.id.info_2).findViewById(R.id.info_input_txt)).getText().toString();
    }

    /**
     * Reads the user name and password from the register panel's two rows; runs when mFillBtn, the
     * panel's own button, is clicked.
     */
    public void register() {
        String username = ((EditText) mGroupRegister.findViewById(R.id.text_username).findViewById(R.id.info_input_txt)).getText().toString();
        String userpw = ((EditText) mGroupRegister.findViewById(R.id.text_userpw).findViewById(R.id.info_input_txt)).getText().toString();
    }

}
