/*
 * Paints a bitmap tiled across the whole canvas, scrolled sideways by a pixel offset that wraps
 * within the bitmap's width, or a flat background colour when no bitmap is set. setShift moves
 * that offset and invalidates, so draw repaints at the new position. animate queues layoutUpdater
 * on a Handler, which calls setShift every animationPeriod milliseconds until its step count runs
 * out or stopAnimation removes it.
 */
package com.dorvovex.moon.phases;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class BackgroundDrawable extends Drawable {
   private Context context;
   private Bitmap bitmap = null;
   private int bitmapWidth;
   private int bitmapHeight;
   private float density;
   private int shift = 0;
   private int initialScale = 1;
   private int scale = 1;
   /**
    * Steps left in the running animation: 0 means stopped, -1 means run until stopped, and a
    * positive count goes down by one on each step.
    */
   private int animationFrames = 0;
   private float animationShift = 0;
   private int animationPeriod = 80;
   /**
    * Built with the constructing thread's Looper, so the constructor must run on a thread that has
    * one, and every animation step runs on that thread.
    */
   private Handler handler;

   BackgroundDrawable(Context context) {
      this.context = context;
      density = context.getResources().getDisplayMetrics().density;
      handler = new Handler();
   }

   public boolean hasBackground() {
      return bitmap != null;
   }

   public void setBitmap(Bitmap bitmap) {
      if (bitmap == null) {
         this.bitmap = null;
      }
      else {
         this.bitmapWidth = bitmap.getWidth();
         this.bitmapHeight = bitmap.getHeight();
         this.bitmap = bitmap;
      }
      invalidateSelf();
   }

   public void animate(float shift, int time) {
      stopAnimation();
      this.animationShift = shift;

      if (time == -1) {
         animationFrames = -1;
      }
      else {
         double t = (double)time;
         // About 0.9 steps per period of the requested time: 1000 ms gives 1000 / 80 * 0.9 =
         // 11.25, rounded to 11; the floor of 1 keeps a short time from stopping at once.
         animationFrames = (int)Math.round(t / animationPeriod * 0.9);
         animationFrames = Math.max(animationFrames, 1);
      }

      // Runs the first step now, and that step posts the following ones.
      layoutUpdater.run();
   }

   public boolean isAnimating() {
      return animationFrames != 0;
   }

   public void stopAnimation() {
      animationFrames = 0;
      handler.removeCallbacks(layoutUpdater);
   }

   public void setShift(float directionDips) {
      float direction = getPixels(directionDips);

      // Sub-pixel moves are widened to one pixel in their direction, so a small dips value still
      // moves the picture; zero counts as +1.
      if (Math.abs(direction) < 1) {
         direction = direction < 0 ? -1 : 1;
      }
      float newShift = shift + direction;
      // Wraps the offset into the bitmap width: with width 500, shift 490 plus 20 gives 10, and
      // shift 5 minus 20 gives -15, which the next step turns into 485.
      newShift = newShift % (float)bitmapWidth;

      if (newShift < 0) {
         newShift = newShift + bitmapWidth;
      }

      shift = (int)Math.round(newShift);

      invalidateSelf();
   }

   private float getPixels(float dips) {
      return density * dips;
   }

   @Override
   public void draw(Canvas canvas) {
      if (bitmap == null) {
         canvas.drawColor(context.getResources().getColor(R.color.background));
         return;
      }

      int offsetX = 0;
      int offsetY = 0;
      Rect scaledWorkRect = new Rect();
      Rect workRect = new Rect();
      int canvasWidth = canvas.getWidth();
      int canvasHeight = canvas.getHeight();

      // Source x where the leading partial column starts, so that column shows the last shift
      // pixels of the bitmap.
      int maximalLeftSourceEdge = (bitmapWidth - shift);

      while (offsetX < canvasWidth) {
         boolean isLastColumn = false;
         int spaceColumnWidth = bitmapWidth;

         // Only the first column is partial, and isLastColumn marks it. With bitmap width 500,
         // shift 120 and a 1080-wide canvas, columns are 120 px (source 380 to 500), then 500
         // (source 0 to 500), then 460 after clipping.
         if (offsetX == 0 && shift != 0) {
            spaceColumnWidth = shift;
            isLastColumn = true;
         }

         // Removing width that extends beyond canvas
         if ((offsetX + spaceColumnWidth) > canvasWidth) {
            spaceColumnWidth = spaceColumnWidth - ((offsetX + spaceColumnWidth) - canvasWidth);
         }

         while (offsetY < canvasHeight) {
            int spaceRowHeight = bitmapHeight;

            // Removing height that extends beyond canvas
            if ((offsetY + spaceRowHeight) > canvasHeight) {
               spaceRowHeight = spaceRowHeight - ((offsetY + spaceRowHeight) - canvasHeight);
            }


            if (isLastColumn) {
               scaledWorkRect.set(maximalLeftSourceEdge / scale,
                                  0,
                                  (maximalLeftSourceEdge + spaceColumnWidth) / scale,
                                  spaceRowHeight);
            }
            else {
               scaledWorkRect.set(0,
                                  0,
                                  spaceColumnWidth,
                                  spaceRowHeight);

               // A scale above 1 narrows the source, stretching the tile across the same
               // destination width.
               if (scale > 1) {
                  scaledWorkRect.right = scaledWorkRect.left + (scaledWorkRect.right - scaledWorkRect.left) / scale;
               }
            }
            workRect.set(      offsetX,
                               offsetY,
                               (offsetX + spaceColumnWidth),
                               (offsetY + spaceRowHeight));

            canvas.drawBitmap(bitmap, scaledWorkRect, workRect, null);

            offsetY += spaceRowHeight;
         }

         // Setting starting edge
         offsetY = 0;
         offsetX += spaceColumnWidth;

      }
   }

      @Override
      public int getOpacity() {
         // 0 is PixelFormat.UNKNOWN.
         return 0;
      }

      @Override
      public void setAlpha(int alpha) {
         // need to override because it is abstract
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
         // need to override because it is abstract
      }

      private Runnable layoutUpdater = new Runnable() {
         private int slowdownFrame = 10;

         @Override
         public void run() {
            if (animationFrames != 0) {
               if (animationFrames > 0) {
                  if (animationFrames <= slowdownFrame) {
                     // Over the last slowdownFrame steps the scale falls linearly from
                     // initialScale toward 1, reaching exactly 1 on the final step, where
                     // animationFrames is 1.
                     scale = (initialScale - 1) * (animationFrames - 1) / slowdownFrame + 1;
                  }
                  animationFrames--;
               }
               setShift(animationShift);
               // Clearing before posting keeps at most one step queued.
               handler.removeCallbacks(layoutUpdater);
               handler.postDelayed(layoutUpdater, animationPeriod);
            }
         }
      };

}
