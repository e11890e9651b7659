package com.garterio.garterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton used by the photo gallery layout for its arrow buttons.
 */
public class CustomImageButton extends ImageButton {
    /**
     * Only the inflation constructor exists, so creating it in code needs an AttributeSet.
     */
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
