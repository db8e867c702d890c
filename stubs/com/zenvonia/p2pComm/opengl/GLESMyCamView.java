/*
 * Stand-in for the OpenGL ES renderer view: a plain View that draws the current frame, scaled to
 * fit, on its background colour with Canvas. Each finished touch goes to
 * viewListener.onGestureScroll(downX, downY, upX, upY); the listener tells a tap from a swipe.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GLESMyCamView extends View {
    public interface GestureListener {
        boolean onGestureTap(int x, int y);

        boolean onGestureScroll(int x1, int y1, int x2, int y2);
    }

    public GestureListener viewListener;
    private final Paint paint = new Paint();
    private int backColor;
    private int renderIndex;
    private int frameWidth, frameHeight;
    private Bitmap frame;
    private byte[] frameData;
    private final AtomicInteger pendingSnapshots = new AtomicInteger();
    private int downX, downY;

    public GLESMyCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderIndex(int index) {
        renderIndex = index;
    }

    public void setBackGrdColor(int color) {
        backColor = color;
        invalidate();
    }

    /** Low resolution frames are smoothed when scaled up. */
    public void setLowResMode(boolean lowRes) {
        paint.setFilterBitmap(lowRes);
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /** Decodes a JPEG frame and shows it. */
    public void drawFrame(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            frame = bitmap;
            frameData = data;
            invalidate();
        }
    }

    public void decodeFrame(byte[] data, int channel, long handle) {
        drawFrame(data);
    }

    public boolean hasFrameRendered() {
        return frame != null;
    }

    public byte[] getRenderFrame() {
        return frameData;
    }

    public void clearRenderFrame() {
        frameData = null;
    }

    public int getPendingSnapshots() {
        return pendingSnapshots.get();
    }

    /** Writes the shown frame as JPEG off the main thread. */
    public boolean saveSnapshot(final String path) {
        final Bitmap shown = frame;
        if (shown == null) {
            return false;
        }
        pendingSnapshots.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    shown.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    // nothing written
                }
                pendingSnapshots.decrementAndGet();
            }
        }).start();
        return true;
    }

    public void stopRender() {
        frame = null;
        frameData = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backColor);
        if (frame != null) {
            float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
            float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
            float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            canvas.drawBitmap(frame, null, new RectF(left, top, left + w, top + h), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && viewListener != null) {
            viewListener.onGestureScroll(downX, downY, (int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
