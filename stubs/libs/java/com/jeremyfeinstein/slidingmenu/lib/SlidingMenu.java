package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in of the SlidingMenu library's SlidingMenu for this app: holds the menu (behind) view and
 * the content (above) view. Shown, the menu takes the width less the behind offset and the content
 * moves aside by that much, with the shadow drawable along its edge; hidden, the menu is invisible
 * and the content back in place. A horizontal swipe opens it (in TOUCHMODE_FULLSCREEN) or closes
 * it; a tap on the content still in view closes it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View mMenu;
	private View mContent;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private boolean mMenuShowing;
	private float mDownX;
	private final int mTouchSlop;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMode(int mode) {
		mMode = mode;
		layoutMenu();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = ContextCompat.getDrawable(getContext(), resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		layoutMenu();
	}

	// The menu opens and closes at once, so it never shows part-way faded.
	public void setFadeDegree(float degree) {
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		addView(menu, 0);
		layoutMenu();
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content);
		slide();
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		slide();
	}

	private void show(boolean menu) {
		if (mMenuShowing != menu) {
			toggle();
		}
	}

	private void layoutMenu() {
		if (mMenu != null) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (mMode == LEFT) {
				params.rightMargin = mBehindOffset;
			} else {
				params.leftMargin = mBehindOffset;
			}
			mMenu.setLayoutParams(params);
		}
		slide();
	}

	private void slide() {
		if (mMenu != null) {
			mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		}
		if (mContent != null) {
			int width = Math.max(0, getWidth() - mBehindOffset);
			mContent.setTranslationX(mMenuShowing ? (mMode == LEFT ? width : -width) : 0);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null && mContent != null) {
			int edge = (int) (mMode == LEFT ? mContent.getLeft() + mContent.getTranslationX()
					: mContent.getRight() + mContent.getTranslationX());
			int left = mMode == LEFT ? edge - mShadowWidth : edge;
			mShadow.setBounds(left, 0, left + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return mMenuShowing && onContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			return swipeAllowed() && Math.abs(ev.getX() - mDownX) > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (swipeAllowed() && Math.abs(dx) > mTouchSlop) {
				// Swiping away from the menu's side opens it; back towards it closes it.
				show(mMode == LEFT ? dx > 0 : dx < 0);
			} else if (mMenuShowing && onContent(ev.getX())) {
				show(false);
			}
		}
		return true;
	}

	private boolean swipeAllowed() {
		return mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	private boolean onContent(float x) {
		float left = mContent.getLeft() + mContent.getTranslationX();
		return x >= left && x < left + mContent.getWidth();
	}
}
