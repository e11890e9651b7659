/*
 * TextView that, when inflated from XML, applies an asset font named by the FontTextView styleable
 * and can uppercase its initial text; it defaults to a bold font resource but a NORMAL style.
 */
package com.garterio.garterio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.garterio.garterio.R;

public class FontBoldTextView extends TextView {
	private boolean uppercase;

	public FontBoldTextView(Context context) {
		// Created from code, it skips init and keeps the platform typeface.
		super(context);
	}

	public FontBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FontBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			uppercase = false;
			String font;
			int textStyle;

			TypedArray typedArray =
					context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
			try {
				if (typedArray.hasValue(R.styleable.FontTextView_fontName)) {
					font = typedArray.getString(R.styleable.FontTextView_fontName);
				} else {
					font = context.getString(R.string.font_toyota_bold);
				}
				uppercase = typedArray.getBoolean(R.styleable.FontTextView_uppercase, false);
				textStyle =
						typedArray.getInt(R.styleable.FontTextView_fontTextStyle,
								Typeface.NORMAL);
			} finally {
				// Recycling in finally frees the attribute array even if a read throws.
				typedArray.recycle();
			}

			if (uppercase) {
				this.setText(this.getText().toString().toUpperCase());
			}

			try {
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
				// The style argument lets the platform synthesize bold or italic when the loaded
				// font lacks that style.
				this.setTypeface(tf, textStyle);
			} catch (Exception e) {
				Log.e("TypeFaces", "Typeface not loaded.", e);
			}
		}
	}

}
