/*
 * Button that, when inflated from XML, reads font name, uppercase and text style from the
 * FontTextView styleable, loads that font from the app's assets and tints its background while
 * pressed. Missing attributes fall back to a bold default font resource and Typeface.BOLD. The two
 * attribute-taking constructors call init after the superclass has applied the XML attributes, so
 * the text to uppercase is already set.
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

public class FontBoldButton extends Button {
    private boolean uppercase;

    public FontBoldButton(Context context) {
        // Built from code, this constructor skips init, so the view keeps the platform typeface
        // and has no press tint.
        super(context);
    }

    public FontBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // The layout editor preview skips asset loading and listener setup, showing the stock
        // button.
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
                        typedArray.getInt(R.styleable.FontTextView_fontTextStyle, Typeface.BOLD);
            } finally {
                typedArray.recycle();
            }

            if (uppercase) {
                // Only the text present at inflation is uppercased; text set later through setText
                // is left as given.
                this.setText(this.getText().toString().toUpperCase());
            }

            try {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
                this.setTypeface(tf, textStyle);
            } catch (Exception e) {
                // A missing or unreadable asset leaves the default typeface in place instead of
                // crashing inflation.
                Log.e("TypeFaces", "Typeface not loaded.", e);
            }

            this.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(
                                    getResources().getColor(R.color.button_touch_color),
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        // ACTION_UP and ACTION_CANCEL clear the tint, so a cancelled press does
                        // not leave the background tinted.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own pressed
                    // state and click handling still run.
                    return false;
                }
            });
        }
    }

}
