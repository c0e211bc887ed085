/*
 * Turns horizontal drags on a view into MoonPhases calls: onMoveDown on touch, onMove for each
 * step beyond 5 dips, onMoveUp with the fling velocity on release and onMoveUp(true, 0) on cancel.
 * lastX holds the last reported x, and -1 means no gesture is in progress.
 */
package com.dorvovex.moon.phases;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class TouchListener implements View.OnTouchListener {
	private float lastX = -1;
	private VelocityTracker vTracker;
	private float density;
	private MoonPhases moonPhases;
	
	public TouchListener(MoonPhases moonPhases){
		super();

		density = moonPhases.getResources().getDisplayMetrics().density;
		vTracker   = VelocityTracker.obtain();
		
		this.moonPhases = moonPhases;
	}
	
	private float getDips(float pixels){
		return pixels/density;
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent mv) {

		switch(mv.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			
			vTracker.clear();
			down(mv);
			break;
		
		case MotionEvent.ACTION_UP: 
			up(mv);
			
			break;
		
		case MotionEvent.ACTION_MOVE: 
			
			vTracker.addMovement(mv);
			move(mv);
			break;
			
		case MotionEvent.ACTION_CANCEL: 
		case MotionEvent.ACTION_OUTSIDE: 
			cancel();
			
			break;
		}
		
		return true;
	}
	
	private void down(MotionEvent mv){
		lastX = mv.getX();
		moonPhases.onMoveDown();
	}
	
	//move the phases while touching
	private void move(MotionEvent mv){
		float x = mv.getX();
		
		if(lastX == -1) lastX = x;
		
		float diff = Math.abs(lastX-x);
		float diffDip = getDips(diff);
		// Leftward drags are positive: with density 2, a move from x 100 to 80 is 20 px, or 10
		// dips, giving onMove(10).
		int i = x<lastX ? 1 : -1;
		
		// only movements of more than 5 dips count as a move
		if(diffDip > 5){ 
			moonPhases.onMove(i*diffDip);
			
			lastX = x;
		}
		
	}
	
	private void up(MotionEvent mv){
		// Velocity is in pixels per 30 ms and is negated so a leftward fling is positive, like
		// onMove's leftward steps.
		vTracker.computeCurrentVelocity(30);
		float velocity = vTracker.getXVelocity();
		
 		moonPhases.onMoveUp(false, velocity*-1);
		
		lastX = -1;
	}
	
	private void cancel() {
		lastX = -1;
		moonPhases.onMoveUp(true, 0); 
	}
	
}
