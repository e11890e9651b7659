/*
 * A RelativeLayout that takes every touch for itself and hands it to each child whose on-screen
 * bounds contain the touch point, so overlapping children can all receive the same event. Every
 * child is cast to HapiScratchImageView, so any other type of child makes the cast throw.
 */
package com.garterio.garterio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.garterio.garterio.hapiscratchview.HapiScratchImageView;

public class HotspotContainerView extends RelativeLayout {
    public HotspotContainerView(Context context) {
        super(context);

    }


    public HotspotContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotspotContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }


    // intercept every touch so it can be routed to the hotspots manually.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("PARENT", "onInterceptTouchEvent");
        // Returning true here means children never receive events directly; each event reaches
        // onTouchEvent below instead.
        return true;
    }

    // forward the touch to every hotspot child that contains it.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("PARENT_LAYOUT", "onTouchEvent");

        // Raw screen coordinates are used because the child bounds come from getLocationOnScreen,
        // which is also in screen space.
        float x = ev.getRawX();
        float y = ev.getRawY();

        // While disabled, the event is still consumed but nothing is forwarded.
        if(isEnabled()) {
            int childrenCount = getChildCount();
            System.out.println("X="+x+", Y="+y);

            for (int i = 0; i < childrenCount; i++) {
                HapiScratchImageView childView = (HapiScratchImageView) getChildAt(i);

                if (wasTouchInsideHotspot(x, y, childView)) {
                    Log.d("TOUCHED_IN", "" + childView.getTag());
                    childView.onTouchEvent(ev);
                }
            }
        }
        // Returning true even when no child was hit keeps the rest of the gesture, such as moves
        // and the final up, coming to this view.
        return true;
    }

    private boolean wasTouchInsideHotspot(float x, float y, HapiScratchImageView child) {
        int[] loc = new int[2];
        boolean in = false;
        child.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];
        // The comparisons are strict: for a child at left 100 with width 50, x must lie strictly
        // between 100 and 150, so a point exactly on an edge counts as outside.
        if (x > left && x < left + child.getWidth() && y > top && y < top + child.getHeight()) {
            System.out.println("IN");
            in = true;
        } else {
            System.out.println("OUT");
        }
        Log.d("wasTouchInsideHotstop", "-------------------");
        return in;
    }
}
