package com.dorvovex.moon.phases;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class MoonView extends ImageView {
	public static int FRAME_DURATION = 50;

	/**
	 * Direction flags are bits; animateTo checks FORWARD first, so FORWARD|BACKWARD (3) goes
	 * forward, and 0 takes the shorter way round.
	 */
	public static final int FORWARD = 1;
	public static final int BACKWARD = 2;
	
	private static int totalFrames = 160;

	private int lastPhaseFrame; //frame corresponding to lastPhase
	private boolean rotate = false;
	private int lastAnimationFrame = -1; //last frame that animation was moving towards
	/**
	 * Converts between frames and days; moveStop and move divide frame counts by it to get whole
	 * days.
	 */
	private double framesPerDay = (double)totalFrames / Mooninfo.SYNMONTH;

	private Drawable[] images = new Drawable[totalFrames]; // array of moon images
	private int prevFrame = -1; // last frame that was reached by user or animation
	
	private MoonAnimation animation = null;
	public boolean preloaded = false;

	private BitmapFactory.Options bitmapOpts;

	/* Constructor */
	public MoonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapOpts.inPurgeable = true;
		
		Preloader task = new Preloader();
		task.execute(totalFrames);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int size = Math.min(width, height);
		// Uses the smaller side so the moon is always drawn square.
		setMeasuredDimension(size, size); //maintain square aspect ratio
	}
	
	public int getPrevFrame(){
		
		if(animation != null){
			for(int i=0; i<totalFrames; i++){
				// Matches by identity against the drawable now shown; if none matches, the
				// previous value is kept.
				if(images[i] == animation.getCurrent()) prevFrame = i;
			}
			return prevFrame;
		} else return prevFrame;
	}

	/*
	 * Stops the running animation and uses the current frame, the lastPhaseFrame and the number of frames
	 * between them to determine how many days have passed.
	 */
	public int moveStop(){

		if(animation != null && animation.isRunning()) {
			animation.stop();
		}

		int currentFrame = getPrevFrame();
		//return if no change
		if(lastPhaseFrame == currentFrame) return 0;

		boolean correctOrder = isCorrectFrameOrder(currentFrame, lastPhaseFrame);
		// The distance counts both end frames, so adjacent frames are 2 apart; frameDist - 1 is the
		// step count between them, as in move.
		int frameDist = getFrameDistance(currentFrame,lastPhaseFrame,correctOrder);
		//we have the number of days.
		double days = (frameDist - 1) / framesPerDay;
		int roundDays = (int)Math.round(days);
		
		// Negative when the shorter way runs upward from the current frame to the phase frame.
		int mult = correctOrder?-1:1;

		return roundDays*mult;
	}

	// dx is in pixels; 1 frame = 5px
	public int move(float dx, boolean forward, boolean showAnimation){
		int mult = forward?1:-1;
		
		// get the frame nearest the top of the circle
		int thisFrame = getPrevFrame();
		// At 5 px per frame, dx = 12 gives 2 frames; under 2.5 px gives 0 and nothing moves.
		int frames = Math.round(dx / 5.0f);
		if(frames == 0) return 0;
		
		int pseudoThisFrame = lastPhaseFrame;
		boolean correctOrder = isCorrectFrameOrder(pseudoThisFrame,thisFrame);
		int frameDist = getFrameDistance(pseudoThisFrame,thisFrame,correctOrder);

		if(forward == correctOrder){
			// frameDist - 1 is the step count between the phase frame and the frame on screen.
			frames += (frameDist - 1);
		} else {
			frames -= (frameDist - 1);
		}

		int nextFrame = frameSum(pseudoThisFrame,frames*mult);
		int[] frameSet = {nextFrame};

		if(showAnimation){
			setImages(frameSet, 20);
		}

		return (int)Math.round(frames/framesPerDay)*mult;
	}

	public int animateTo(double phase, int maxTime, int loops, int direction){
		int nextFrame = getProgressFrame(phase);
		int thisFrame = getFirstFrame(nextFrame);

		// Returns 0 when there is nothing to animate, -1 when the target is already being animated
		// to, otherwise the length in ms.
		if(maxTime == 0 && nextFrame == thisFrame) return 0; //if there's no animation to be done, return 0

		int holdFrame = 0;
		if(nextFrame == lastAnimationFrame) return -1;
		else {
			boolean forward = false;
			
			boolean correctOrder = isCorrectFrameOrder(thisFrame,nextFrame);
			
			if((direction & FORWARD) == FORWARD) forward = true;
			else if((direction & BACKWARD) == BACKWARD) forward = false;
			//otherwise, come from the correct direction (the shortest path possible)
			else forward = correctOrder;

			
			holdFrame = animateNice(thisFrame, nextFrame, forward, maxTime, loops);

			lastPhaseFrame = nextFrame; // stores the frame of the last phase
		}

		return holdFrame;
	}
	
	public void setProgress(double p){
		int nextFrame = getProgressFrame(p);
		lastPhaseFrame = nextFrame;
	}

	public static int getProgressFrame(double phase){
		return (int)Math.floor(totalFrames * phase);
	}
	
	private int getFirstFrame(int nextFrame){		 
		
		int thisFrame = getPrevFrame();// frame of current imageView image
		if(thisFrame == -1){ //check if the imageView image has been set
			// With nothing shown yet, the animation starts on the target frame itself.
			thisFrame = frameSum(nextFrame,0);
		}
		return thisFrame;
	}

	private int frameSum(int i, int n){
		// Wraps into 0..159, e.g. frameSum(158, 5) = 3.
		i += n;
		while(i < 0) i += totalFrames;
		while(i >= totalFrames) i -= totalFrames;
		return i;
	}

	private boolean isCorrectFrameOrder(int firstFrame, int secondFrame){
		return getFrameDistance(firstFrame,secondFrame,true) <= totalFrames/2;
	}

	private int getFrameDistance(int firstFrame, int secondFrame, boolean ascending){
		if(!ascending){
			return getFrameDistance(secondFrame,firstFrame,true);
		} else if(firstFrame <= secondFrame) {
			// Inclusive count: 158 to 2 wraps as 158,159,0,1,2 and gives 5.
			return (secondFrame - firstFrame) + 1;
		} else return (totalFrames - firstFrame) + secondFrame + 1;
	}

	@SuppressLint("NewApi") private void setImages(int[] frameList,int animDuration){
		
		MoonAnimation anim = new MoonAnimation(rotate);
		// Integer division; one frame over 20 ms lasts 20 ms.
		int duration = animDuration/frameList.length;
		for (int frame: frameList){
			anim.addFrame(getImage(frame), duration);
			lastAnimationFrame = frame;
		}
		anim.setOneShot(true);

		try{
			setBackground(anim);// For API >= 16
		} catch(NoSuchMethodError error) {
			setBackgroundDrawable(anim);
		}
		anim.start();

		animation = anim;
	}
	
	@SuppressLint("NewApi") private int animateNice(int thisFrame, int nextFrame, boolean forward, int maxTime, int turns){
		int sign = forward?1:-1;
		// Whole turns plus the inclusive distance, e.g. 1 turn and a distance of 41 give 201.
		int interval = totalFrames*turns+getFrameDistance(thisFrame,nextFrame,forward);
		
		MoonAnimation anim = new MoonAnimation(rotate);
		
		double totalProgress = 0;
		int frameSum = thisFrame;
		anim.addFrame(getImage(frameSum), FRAME_DURATION);
		// Capped at 1000 steps; stops once the rounded progress would pass the interval or the
		// step is not positive.
		for(int i=0; i<1000; i++){
			double step = getPrettyStep(maxTime - FRAME_DURATION,interval,(int)Math.round(totalProgress));
			totalProgress += step;

			if(Math.round(totalProgress)+1 > interval || step <= 0) break;
			frameSum = frameSum(thisFrame,(int)Math.round(totalProgress)*sign);
			anim.addFrame(getImage(frameSum),FRAME_DURATION);
			lastAnimationFrame = frameSum; //keep track of the last animated frame
		}
		
		//only need to add this last frame if it is different than we started at
		if(frameSum != nextFrame) anim.addFrame(getImage(nextFrame),MoonView.FRAME_DURATION);
		
		anim.setOneShot(true);
		try {
			setBackground(anim);// For API >= 16
		} catch(NoSuchMethodError error) {
			setBackgroundDrawable(anim);
		}
		anim.start();

		animation = anim;
		// Total length in ms, at FRAME_DURATION per frame.
		return anim.getNumberOfFrames() * FRAME_DURATION;
	}
	
	// maxTime is the maximum time allowed for the animation
	private double getPrettyStep(int maxTime, int interval, int currFrame){
		// Never longer than one FRAME_DURATION per frame of the interval.
		int duration = maxTime >= interval * FRAME_DURATION?interval * FRAME_DURATION:maxTime;
		//store the current progress
		double progress = (double)currFrame / (double)interval;
		
		//What to set the slope to at the end of the animation
		double endScale = 3.0;
		//What the porportion of the curve should be before we get there
		double endScalePortion = 0.2;
		
		//interval is the number of frames between last and nextFrame. Foward or backwards.
		double framesPerFrame = interval/((double)duration/FRAME_DURATION);
		// baseStep = 1.8 × framesPerFrame; with duration = interval × 50 it is 1.8 frames per
		// step.
		double baseStep = (framesPerFrame * endScalePortion) + (((1-endScalePortion)*framesPerFrame) * (0.5 + endScale/2.0));
		
		double step = baseStep;
		//when we hit this progress point, we want to begin scaling to reach a 3:1 slowdown at the end
		if(progress > endScalePortion){
			double portion = ((progress - endScalePortion) / (1.0 - endScalePortion));
			double scale = 1.0 + (portion * (endScale-1.0));
			// Past 20% progress the step shrinks linearly, down to a third of baseStep at the end.
			step = baseStep / scale;
		}

		return step;
	}
	
	// Return the desired image from the pre-loaded frames array, or load it if not pre-loaded yet.
	private Drawable getImage(int frame){
		if(images[frame] == null) {
			// Asset names are 1-based: frame 0 loads moon_1.png.
			String drawableId = "animation/moon_"+(frame+1) + ".png";

			try {
				InputStream stream = getContext().getAssets().open(drawableId);
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bitmapOpts);
				stream.close();
				images[frame] = new BitmapDrawable(getResources(),bitmap);
			} catch (IOException e) {
				// On a failed load the slot stays null and null is returned.
				e.printStackTrace();
			}
		}
		return images[frame];
	}
	
	// Method to rotatet the background picture, helpful for switching between hemispheres
	public boolean setRotation(boolean rot) {
		if (rotate == rot) {
			return false;
		}
		rotate = rot;
		if (animation != null) {
			animation.setRotation(rot);
			animation.invalidateSelf();
		}
		return true;
	}
	
	public boolean isRotated() {
		return rotate;
	}
	
	private class Preloader extends AsyncTask<Integer, Void, Drawable[]> {
		@Override
		protected Drawable[] doInBackground(Integer ... args){
			try {
			    Thread.sleep(200);
			} catch(InterruptedException e) {}
			Drawable[] icons = new Drawable[args[0]];  
			for(int i=0; i<args[0]; i++){
				String drawableId = "animation/moon_"+(i+1) + ".png";
				try {
					InputStream stream = getContext().getAssets().open(drawableId);
					Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bitmapOpts);
					stream.close();
					icons[i] = new BitmapDrawable(getResources(),bitmap);
				} catch(Exception e){
					icons[i] = null;
				}
			}
			return icons;
		}
		@Override
		protected void onPostExecute(Drawable[] iconArray) {
			for(int i=0, len = iconArray.length; i<len; i++){
				// Runs on the UI thread; frames that failed to load do not replace what is already
				// in images.
				if(iconArray[i] != null) images[i] = iconArray[i];
			}
		}
	}

	private class MoonAnimation extends AnimationDrawable {
		private boolean rotate;
		
		MoonAnimation(boolean rotate) {
			super();
			setRotation(rotate);
		}
		
		public void setRotation(boolean rotate) {
			this.rotate = rotate;
		}
		
		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			if (rotate) {
				// getWidth and getHeight are the MoonView's, so the 180° turn is about the view's
				// center.
				float centerY = getHeight() / 2f;
				float centerX = getWidth() / 2f;
				canvas.rotate(180f, centerX, centerY);
			}
			super.draw(canvas);
			// Restores the canvas so the rotation does not carry into later drawing.
			canvas.restore();
		}
	}
}
