/*
 * Button with the same asset-font and uppercase setup as the other font buttons, read from the
 * FontTextView styleable with a regular default font and NORMAL style. It adds no touch listener,
 * so pressing leaves the background untinted.
 */
package com.garterio.garterio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.garterio.garterio.R;

public class FontButtonNoEffect extends Button {
    public Object object;
    private boolean uppercase;

    public FontButtonNoEffect(Context context) {
        // This constructor skips init, so the font attributes are not applied.
        super(context);
    }

    public FontButtonNoEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontButtonNoEffect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // Skipping setup in edit mode keeps the layout preview from loading assets.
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
                uppercase = typedArray.getBoolean(R.styleable.FontTextView_uppercase, false);
                textStyle =
                        typedArray.getInt(R.styleable.FontTextView_fontTextStyle,
                                Typeface.NORMAL);
            } finally {
                // Recycled in finally so the array is released even when reading fails.
                typedArray.recycle();
            }
            if (uppercase) {
                this.setText(this.getText().toString().toUpperCase());
            }
            try {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
                this.setTypeface(tf, textStyle);
            } catch (Exception e) {
                // If the asset cannot be loaded, the error is logged and the default typeface
                // stays.
                Log.e("TypeFaces", "Typeface not loaded.", e);
            }
        }
    }

}
