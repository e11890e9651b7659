/*
 * Button that, when inflated from XML, loads an asset font named by the FontTextView styleable,
 * optionally uppercases its initial text, and tints its background on touch. Missing attributes
 * fall back to a regular font resource and NORMAL style. The listener applies button_touch_color
 * with SRC_ATOP on press, which colours only the background's opaque pixels, and clears it when
 * the gesture ends.
 */
package com.garterio.garterio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.garterio.garterio.R;

public class FontButton extends Button {
    public Object object;
    private boolean uppercase;

    public FontButton(Context context) {
        // Without attributes init is not called, so a code-built button has neither the asset font
        // nor the press tint.
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // In the layout editor preview the asset font and touch listener are skipped.
        if (!isInEditMode()) {
            uppercase = false;
            String font;
            int textStyle;
            TypedArray typedArray =
                    context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
            try {
                // The font name is a file name relative to "fonts/".
                if (typedArray.hasValue(R.styleable.FontTextView_fontName)) {
                    font = typedArray.getString(R.styleable.FontTextView_fontName);
                } else {
                    font = context.getString(R.string.font_toyota_regular);
                }
                // Defaults to false, leaving text as written in the layout.
                uppercase = typedArray.getBoolean(R.styleable.FontTextView_uppercase, false);
                textStyle =
                        typedArray.getInt(R.styleable.FontTextView_fontTextStyle,
                                Typeface.NORMAL);
            } finally {
                typedArray.recycle();
            }
            if (uppercase) {
                // Uppercasing happens once here, so later setText calls are shown in their given
                // case.
                this.setText(this.getText().toString().toUpperCase());
            }
            try {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
                this.setTypeface(tf, textStyle);
            } catch (Exception e) {
                // On a missing asset the exception is logged and the default typeface stays.
                Log.e("TypeFaces", "Typeface not loaded.", e);
            }
            this.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The tint is applied on press and removed on ACTION_UP or
                            // ACTION_CANCEL.
                            v.getBackground().setColorFilter(
                                    getResources().getColor(R.color.button_touch_color),
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    // Returning false does not consume the event, so the normal pressed state and
                    // click listeners still run.
                    return false;
                }
            });
        }
    }

}
