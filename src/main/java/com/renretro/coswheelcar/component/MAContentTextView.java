/*
 * A TextView that draws with the font loaded from the asset font/font.ttf, whatever typeface or
 * style is requested.
 */
package com.renretro.coswheelcar.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MAContentTextView extends TextView {

	public MAContentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MAContentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MAContentTextView(Context context) {
		super(context);
	}

	/**
	 * The tf and style arguments are not applied: both branches build a new Typeface from the same
	 * asset on every call and pass it to the superclass.
	 */
	@Override
	public void setTypeface(Typeface tf, int style) {
		if (style == Typeface.BOLD) {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/font.ttf"));
		} else {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/font.ttf"));
		}
	}
}
