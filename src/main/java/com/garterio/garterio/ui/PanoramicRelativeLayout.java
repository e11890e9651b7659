/*
 * RelativeLayout that shows one child at a time and cycles through its children as the user drags
 * horizontally. Each drag of more than ten pixels past the last reference point moves the index
 * down (rightward) or up (leftward), wrapping at both ends. It then hides the other children and
 * notifies the optional UpdateView listener. Children keep their own visibility until
 * setSelectedView first runs.
 */
package com.garterio.garterio.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PanoramicRelativeLayout extends RelativeLayout {
	private float firstX = 0;
	private int selectedIndex;
	private UpdateView updateViewListener;
	
	private static float MAXIMUM_TIME_FOR_DETECTION_ONE_SWIPE = 0f;
	private static int MINIMUM_DETECT_DISTANCE = 10;
	private float firstTime;
	
	public interface UpdateView{
		void updatedIndex();
	}

	public PanoramicRelativeLayout(Context context) {
		super(context);
		// No children exist yet here, so the wrap rule leaves the index at 0.
		setSelectedIndex(0);
	}

	public PanoramicRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelectedIndex(0);
	}

	public PanoramicRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelectedIndex(0);
	}
	  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		final int action = MotionEventCompat.getActionMasked(event);
		if(this.getVisibility() == View.VISIBLE){
			 switch (action) {
			    case MotionEvent.ACTION_DOWN:
			    	firstX = event.getX();
			        firstTime = System.nanoTime()/1000000000;   
			        // Consuming ACTION_DOWN is what makes the platform deliver the following MOVE
			        // events to this layout.
			        handled = true;
			        break;
			    case MotionEvent.ACTION_CANCEL:
			    case MotionEvent.ACTION_UP:
			    case MotionEvent.ACTION_OUTSIDE:
			        handled = true;
			        break;
			    case MotionEvent.ACTION_MOVE:
			        float newX = event.getX();
			            if(newX>firstX + MINIMUM_DETECT_DISTANCE){
			            	// Right swipe : next
			                next();
			                // Resetting the reference lets one long drag step several times: down
			                // at x=100, a move to 115 steps and resets to 115, and a move to 130
			                // steps again.
			                firstX = newX;
			                handled = true;
			            }else if(newX<firstX - MINIMUM_DETECT_DISTANCE){
			            	// Left swipe : previous
			                previous();
			                firstX = newX;
			                handled = true;
			            }else{
			                handled = true;
			            }
			        break;
			    default:
			        handled = super.onTouchEvent(event);
			        break;
			}
		}else{
			handled = false;
		}
		return handled;
	}
	 
	public void next(){
		setSelectedIndex(selectedIndex-1);
		setSelectedView();
		if(this.getUpdateViewListener() != null){
			// Called after the visibility changes, so the listener can read getSelectedIndex and
			// see the shown child.
			this.getUpdateViewListener().updatedIndex();
		}
	}
	
	public void previous(){
		setSelectedIndex(selectedIndex+1);
		setSelectedView();
		if(this.getUpdateViewListener() != null){
			this.getUpdateViewListener().updatedIndex();
		}
	}
	
	public void setSelectedView(){
		// Every other child becomes GONE regardless of its prior state.
		for(int i=0 ; i<this.getChildCount();i++){
			if( i == selectedIndex){
					this.getChildAt(i).setVisibility(View.VISIBLE);
			 }else{
				 if(this.getChildAt(i).getVisibility() == View.VISIBLE){
					 this.getChildAt(i).setVisibility(View.GONE);
				}else{
					this.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		if(selectedIndex < 0){
			// Wrapping example with three children: -1 becomes 2 and 3 becomes 0; with no
			// children, -1 stays -1.
			selectedIndex = this.getChildCount() - 1;
		}else if(selectedIndex > this.getChildCount() - 1){
			selectedIndex = 0;
		}
		
		this.selectedIndex = selectedIndex;
	}

	public UpdateView getUpdateViewListener() {
		return updateViewListener;
	}

	public void setUpdateViewListener(UpdateView updateViewListener) {
		this.updateViewListener = updateViewListener;
	}
}
