/*
 * Draws a two-region touch selector: the left half (region 1) and right half (region 3) as
 * translucent white rectangles with labels, split by a 2 px gap at the centre line. A press
 * highlights the region under the finger. The release clears the highlight and passes the region
 * to the hosting Context through RideModeSpecialCallbacks. showSelect lets the host set or clear
 * the highlight.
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

public class RideModeBtnViewSpecial extends View implements OnTouchListener {
	/**
	 * Region drawn highlighted: 1 left, 3 right, -1 none.
	 */
	private float mClickPos = -1;
	
	/**
	 * Taken from the canvas on each draw; checkClickPos compares touches against half of
	 * mViewWidth.
	 */
	private float mViewWidth;
	private float mViewHeight;

	/**
	 * Receives 1 or 3 when a touch on the view is released.
	 */
	public interface RideModeSpecialCallbacks{
		void onRideModeSpecialSelected(int pos);
	}
	
	private RideModeSpecialCallbacks callbacks;
	
	/**
	 * Fill alpha out of 255: 50 for the highlighted half, 25 for the other.
	 */
	private final int mSelectAlpha = 50;
	private final int mUnSelectAlpha = 25;
	private int mGearMode = -1;

	public RideModeBtnViewSpecial(Context context) {
		super(context);
		// The Context must implement RideModeSpecialCallbacks, or this cast throws
		// ClassCastException during construction.
		callbacks = (RideModeSpecialCallbacks)context;
		
		init(null, 0);
	}

	public RideModeBtnViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		callbacks = (RideModeSpecialCallbacks)context;
		
		init(attrs, 0);
	}

	public RideModeBtnViewSpecial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		callbacks = (RideModeSpecialCallbacks)context;
		
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		
		// The view is its own touch listener, so onTouch sees each event before onTouchEvent does.
		this.setOnTouchListener(this);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mViewWidth = canvas.getWidth();
		mViewHeight = canvas.getHeight();
		
		// Only the two halves are drawn.
		drawLeft(canvas);
		drawRight(canvas);
	}
	
	/**
	 * Draws a top-centre triangle through (W/4,0), (3W/4,0) and (W/2,H/2), with a label at one
	 * sixth of the height.
	 */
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

		CenterPath.moveTo(mViewWidth/4, 0);
		CenterPath.lineTo(mViewWidth/4*3, 0);
		CenterPath.lineTo(mViewWidth/2, mViewHeight/2);
		CenterPath.lineTo(mViewWidth/4, 0);
		CenterPath.close();
		
		canvas.drawPath(CenterPath, mCirclePainter);
		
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
		
		// The middle vertex lies on the same vertical line, so the outline is the rectangle from x
		// = 0 to W/2 − 1; for W = 400 that is 0 to 199.
		leftPath.moveTo(mViewWidth/2 -1, 0);
		leftPath.lineTo(mViewWidth/2 -1, mViewHeight/2 +2);
		leftPath.lineTo(mViewWidth/2 -1, mViewHeight);
		leftPath.lineTo(0, mViewHeight);
		leftPath.lineTo(0, 0);
		leftPath.lineTo(mViewWidth/2 -1, 0);
		leftPath.close();
		
		canvas.drawPath(leftPath, mCirclePainter);

		mGearPainter.setColor(this.getResources().getColor(R.color.white_200));
		// The label is centred on the left half, e.g. x = 100 for W = 400.
		canvas.drawText(this.getResources().getString(R.string.kidsmode), mViewWidth/4,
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
		
		// Rectangle from W/2 + 1 to W; for W = 400 that is 201 to 400, leaving a 2 px gap after
		// the left half.
		rightPath.moveTo(mViewWidth/2 +1, 0);
		rightPath.lineTo(mViewWidth/2 +1, mViewHeight/2 +2);
		rightPath.lineTo(mViewWidth/2 +1, mViewHeight);
		rightPath.lineTo(mViewWidth, mViewHeight);
		rightPath.lineTo(mViewWidth, 0);
		rightPath.lineTo(mViewWidth/2 +1, 0);
		rightPath.close();
		
		canvas.drawPath(rightPath, mCirclePainter);

		mGearPainter.setColor(this.getResources().getColor(R.color.white_200));
		// The label is centred on the right half, e.g. x = 300 for W = 400.
		canvas.drawText(this.getResources().getString(R.string.normal), mViewWidth/4*3,
				mViewHeight/2, mGearPainter);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mClickPos = checkClickPos(event);
			
			postInvalidate();
			// Returning true keeps the rest of the gesture, including the release, coming to this
			// listener.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The half is taken from the release point, so sliding across the centre line before
			// lifting selects the other half.
			int pos = checkClickPos(event);
						
			if(pos != -1)
			{
				if(callbacks != null)
				{
					// The highlight is cleared before the callback runs, so a showSelect call made
					// from inside the callback stays in effect.
					mClickPos = -1;
					postInvalidate();
					
					callbacks.onRideModeSpecialSelected(pos);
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

		return false;
	}
	
	/**
	 * Only x is used: x at or left of the centre line gives 1, otherwise 3. For W = 400, x = 200
	 * gives 1 and x = 201 gives 3; points outside the view still give 1 or 3.
	 */
	private int checkClickPos(MotionEvent event){
		int x = (int) event.getX();
		int y = (int) event.getY();
		int pos = -1;
		
		if (x <= mViewWidth / 2)
			pos = 1;
		else
			pos = 3;
		
		return pos;
	}
	
	/**
	 * Sets the highlighted half (-1 clears it) and requests a redraw; postInvalidate may be called
	 * off the UI thread.
	 */
	public void showSelect(int pos){
		mClickPos = pos;
		postInvalidate();
	}
}
