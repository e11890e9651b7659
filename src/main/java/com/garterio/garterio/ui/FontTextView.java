/*
 * TextView that, when inflated from XML, sets a font loaded from assets under "fonts/", named by
 * the fontName attribute or a regular default string resource. It applies an optional style and a
 * one-time uppercase of its initial text.
 */
package com.garterio.garterio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.garterio.garterio.R;

public class FontTextView extends TextView {
	private boolean uppercase;

	public FontTextView(Context context) {
		// Code-built instances skip init and keep the platform typeface.
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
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
					font = context.getString(R.string.font_toyota_regular);
				}
				// Without the attribute this is false and the text keeps its case.
				uppercase = typedArray.getBoolean(R.styleable.FontTextView_uppercase, false);
				textStyle =
						typedArray.getInt(R.styleable.FontTextView_fontTextStyle,
								Typeface.NORMAL);
			} finally {
				typedArray.recycle();
			}

			if (uppercase) {
				this.setText(this.getText().toString().toUpperCase());
			}

			try {
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
				this.setTypeface(tf, textStyle);
			} catch (Exception e) {
				// Logging instead of rethrowing lets inflation continue with the default typeface.
				Log.e("TypeFaces", "Typeface not loaded.", e);
			}
		}
	}

}
