package com.garterio.garterio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

/**
 * Span that draws its text with a font file from the assets "fonts/" folder.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    /**
     * Null when the font could not be loaded; the paint's own typeface is then kept.
     */
    private Typeface typeface;

    public CustomTypefaceSpan(Context context, String fontName) {
        try {
            // A missing or unreadable font throws; it is caught so the span still works with the
            // paint's own face.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        } catch (Exception e) {
            Log.e("TypeFaces", "Typeface not loaded.", e);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing uses the same face as measuring, so the drawn text matches the measured widths.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
