/*
 * Draws a touch selector of three translucent white regions: a downward triangle at the top centre
 * (region 2) and the areas to its left (1) and right (3), each with a text label. A press
 * hit-tests the point, stores the region in mClickPos and redraws that region brighter. The
 * release hit-tests again, clears the highlight and passes the region to the hosting Context
 * through RideModeCallbacks. showSelect lets the host set or clear the highlight directly.
 */
package com.renretro.coswheelcar.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.renretro.coswheelcar.R;

public class RideModeBtnView extends View implements OnTouchListener {
	/**
	 * Region drawn highlighted: 1 left, 2 centre, 3 right, -1 none.
	 */
	private float mClickPos = -1;
	
	/**
	 * Set from the canvas on each draw and read by checkClickPos to hit-test touches.
	 */
	private float mViewWidth;
	private float mViewHeight;

	/**
	 * Receives the region number, 1 to 3, when a touch on the view is released.
	 */
	public interface RideModeCallbacks{
		void onRideModeSelected(int pos);
	}
	
	private RideModeCallbacks callbacks;
	
	/**
	 * Fill alpha out of 255: 50 for the highlighted region, 25 for the rest.
	 */
	private final int mSelectAlpha = 50;
	private final int mUnSelectAlpha = 25;
	private int mGearMode = -1;

	public RideModeBtnView(Context context) {
		super(context);
		// The Context must implement RideModeCallbacks, or this cast throws ClassCastException
		// while the view is constructed.
		callbacks = (RideModeCallbacks)context;
		
		init(null, 0);
	}

	public RideModeBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		callbacks = (RideModeCallbacks)context;
		
		init(attrs, 0);
	}

	public RideModeBtnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		callbacks = (RideModeCallbacks)context;
		
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		
		// The view is its own touch listener, so onTouch sees each event before onTouchEvent does.
		this.setOnTouchListener(this);
	}

	private void invalidateTextPaintAndMeasurements() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mViewWidth = canvas.getWidth();
		mViewHeight = canvas.getHeight();
		
		// The left and right outlines start 3 px outside the triangle's top corners and 1 px off
		// the centre line, leaving thin unfilled gaps between the three regions.
		drawCenter(canvas);
		drawLeft(canvas);
		drawRight(canvas);
	}
	
	private void drawCenter(Canvas canvas){
		Paint mCirclePainter = new Paint();
		mCirclePainter.setColor(Color.WHITE);
		mCirclePainter.setAntiAlias(true);
		mCirclePainter.setFlags(Paint.ANTI_ALIAS_FLAG);

		TextPaint mGearPainter = new TextPaint();
		mGearPainter.setFlags(Paint.ANTI_ALIAS_FLAG);
		mGearPainter.setTextAlign(Align.CENTER);
		mGearPainter.setTextSize(20);
		mGearPainter.setColor(this.getResources().getColor(R.color.yellow_catapult));
		
		Path CenterPath = new Path();
		if (mClickPos == 2 || mGearMode == 2)
			mCirclePainter.setAlpha(mSelectAlpha);
		else
			mCirclePainter.setAlpha(mUnSelectAlpha);

		// For a 400x200 view the triangle runs through (100,0), (300,0) and (200,100).
		CenterPath.moveTo(mViewWidth/4, 0);
		CenterPath.lineTo(mViewWidth/4*3, 0);
		CenterPath.lineTo(mViewWidth/2, mViewHeight/2);
		CenterPath.lineTo(mViewWidth/4, 0);
		CenterPath.close();
		
		canvas.drawPath(CenterPath, mCirclePainter);
		
		// The label is centred on x, with its baseline at one sixth of the height, inside the
		// triangle.
		canvas.drawText(this.getResources().getString(R.string.capturature), mViewWidth/2,
				mViewHeight/6, mGearPainter);
	}
	
	private void drawLeft(Canvas canvas){
		Paint mCirclePainter = new Paint();
		mCirclePainter.setColor(Color.WHITE);
		mCirclePainter.setAntiAlias(true);
		mCirclePainter.setFlags(Paint.ANTI_ALIAS_FLAG);

		TextPaint mGearPainter = new TextPaint();
		mGearPainter.setFlags(Paint.ANTI_ALIAS_FLAG);
		mGearPainter.setTextAlign(Align.CENTER);
		mGearPainter.setTextSize(20);
		
		Path leftPath = new Path();
		if (mClickPos == 1 || mGearMode == 1)
			mCirclePainter.setAlpha(mSelectAlpha);
		else
			mCirclePainter.setAlpha(mUnSelectAlpha);
		
		// For 400x200 the outline is (97,0), (199,102), (199,200), (0,200), (0,0): everything left
		// of the triangle's left edge.
		leftPath.moveTo(mViewWidth/4 -3, 0);
		leftPath.lineTo(mViewWidth/2 -1, mViewHeight/2 +2);
		leftPath.lineTo(mViewWidth/2 -1, mViewHeight);
		leftPath.lineTo(0, mViewHeight);
		leftPath.lineTo(0, 0);
		leftPath.lineTo(mViewWidth/4 -3, 0);
		leftPath.close();
		
		canvas.drawPath(leftPath, mCirclePainter);

		mGearPainter.setColor(this.getResources().getColor(R.color.white_200));
		// The label is centred at a fifth of the width, e.g. (80,100) for 400x200.
		canvas.drawText(this.getResources().getString(R.string.kidsmode), mViewWidth/5,
				mViewHeight/2, mGearPainter);
	}
	
	
	private void drawRight(Canvas canvas){
		Paint mCirclePainter = new Paint();
		mCirclePainter.setColor(Color.WHITE);
		mCirclePainter.setAntiAlias(true);
		mCirclePainter.setFlags(Paint.ANTI_ALIAS_FLAG);

		TextPaint mGearPainter = new TextPaint();
		mGearPainter.setFlags(Paint.ANTI_ALIAS_FLAG);
		mGearPainter.setTextAlign(Align.CENTER);
		mGearPainter.setTextSize(20);
		
		Path rightPath = new Path();
		if (mClickPos == 3 || mGearMode == 3)
			mCirclePainter.setAlpha(mSelectAlpha);
		else
			mCirclePainter.setAlpha(mUnSelectAlpha);
		
		// Mirror of the left outline; for 400x200: (303,0), (201,102), (201,200), (400,200),
		// (400,0).
		rightPath.moveTo(mViewWidth/4*3 +3, 0);
		rightPath.lineTo(mViewWidth/2 +1, mViewHeight/2 +2);
		rightPath.lineTo(mViewWidth/2 +1, mViewHeight);
		rightPath.lineTo(mViewWidth, mViewHeight);
		rightPath.lineTo(mViewWidth, 0);
		rightPath.lineTo(mViewWidth/4*3 +3, 0);
		rightPath.close();
		
		canvas.drawPath(rightPath, mCirclePainter);

		mGearPainter.setColor(this.getResources().getColor(R.color.white_200));
		// The label is centred at four fifths of the width, e.g. (320,100) for 400x200.
		canvas.drawText(this.getResources().getString(R.string.normal), mViewWidth/5*4,
				mViewHeight/2, mGearPainter);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning true keeps the rest of the gesture, including the release, coming to this
			// listener.
			mClickPos = checkClickPos(event);
			
			postInvalidate();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The region is taken from the release point, so lifting the finger over another
			// region selects that one instead of the pressed one.
			int pos = checkClickPos(event);
						
			if(pos != -1)
			{
				if(callbacks != null)
				{
					// The highlight is cleared before the callback runs, so a showSelect call made
					// from inside the callback stays in effect.
					mClickPos = -1;
					postInvalidate();
					
					callbacks.onRideModeSelected(pos);
				}
			}
		}else{
			// A cancelled gesture (a parent took it) leaves no region pressed.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				showSelect(-1);
			}
			// Other actions, such as moves, are handed to View.onTouchEvent and its result is
			// returned.
			return super.onTouchEvent(event);
		}

		// A release ends up here and reports false.
		return false;
	}
	
	/**
	 * Splits at the centre line and compares y with the triangle's sloping edge on that side.
	 * Left: y = 2H·x/W − H/2; for 400x200 at (150,20) the edge is at 50, so 20 < 50 gives 2, while
	 * at (50,20) the edge is −50 and the result is 1. Right: y = −2H·x/W + 3H/2, e.g. 0 at x =
	 * 300. Coordinates are truncated to int, the gaps are ignored, and any point, even outside the
	 * view, yields 1, 2 or 3.
	 */
	private int checkClickPos(MotionEvent event){
		int x = (int) event.getX();
		int y = (int) event.getY();
		int pos = -1;
		
		if (x <= mViewWidth / 2)
		{
			float tmp_y = 2 * mViewHeight * x/mViewWidth - (mViewHeight / 2);
			
			if(y < tmp_y)
				pos = 2;
			else
				pos = 1;
		}
		else
		{
			float tmp_y = (-2) * mViewHeight * x/mViewWidth + (3 * mViewHeight / 2);
			
			if(y < tmp_y)
				pos = 2;
			else
				pos = 3;
		}
		
		return pos;
	}
	
	/**
	 * Sets the highlighted region (-1 clears it) and requests a redraw; postInvalidate may be
	 * called off the UI thread.
	 */
	public void showSelect(int pos){
		mClickPos = pos;
		postInvalidate();
	}
}
