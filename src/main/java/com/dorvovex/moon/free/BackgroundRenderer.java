package com.dorvovex.moon.free;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL counterpart of BackgroundDrawable: tiles the starfield across the surface and scrolls it
 * horizontally while animating, or clears to the background colour when displayBackground is off.
 */
public class BackgroundRenderer implements GLSurfaceView.Renderer {

    private static final int TILE_SIZE = 64;
    /** The scroll is in pixels per period, as in BackgroundDrawable. */
    private static final int ANIMATION_PERIOD = 80;

    public boolean displayBackground = true;

    private float animationShift = 0;
    /** 0 when stopped, -1 while running until stopped, else the uptime at which it ends. */
    private long animationEnd = 0;
    private long lastFrame = 0;
    private float shift = 0;
    private int width = 1, height = 1;
    private final int[] texture = new int[1];
    private final FloatBuffer vertices = buffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer texCoords = buffer(new float[8]);

    /**
     * time is in ms, and -1 runs the animation until stopAnimation.
     */
    public void animate(float shift, long time) {
        animationShift = shift;
        lastFrame = SystemClock.uptimeMillis();
        animationEnd = time == -1 ? -1 : lastFrame + time;
    }

    public boolean isAnimating() {
        return animationEnd == -1 || animationEnd > SystemClock.uptimeMillis();
    }

    /**
     * Stops the animation, then runs whenStopped when one is given.
     */
    public void stopAnimation(Runnable whenStopped) {
        animationEnd = 0;
        if (whenStopped != null) whenStopped.run();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A placeholder tile of the starfield: one star on the night colour.
        Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.rgb(10, 16, 48));
        tile.setPixel(20, 20, Color.WHITE);

        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tile, 0);
        tile.recycle();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        if (isAnimating()) {
            shift = (shift + animationShift * (now - lastFrame) / ANIMATION_PERIOD) % TILE_SIZE;
        }
        lastFrame = now;

        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (!displayBackground) return;

        // Texture coordinates count tiles, so the repeat wrap tiles the bitmap over the surface.
        float left = -shift / TILE_SIZE;
        float right = left + (float) width / TILE_SIZE;
        float bottom = (float) height / TILE_SIZE;
        texCoords.put(new float[]{left, bottom, right, bottom, left, 0, right, 0}).position(0);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
