package com.melrizo.player.util.ai.detector;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over the camera preview that draws its graphics. Graphics give their positions in
 * the camera frame's coordinates; the overlay maps them onto itself the way a preview that fills
 * the view does: scaled evenly until the frame covers the view, centred, the overflow cropped.
 * Graphics may be added and cleared from any thread.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    private int frameWidth;
    private int frameHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One thing drawn on the overlay, positioned in the camera frame's coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /** Draws on the overlay's canvas, using scale and translateX/Y for positions. */
        public abstract void draw(Canvas canvas);

        /** A length in the frame, in view pixels. */
        public float scale(float frameLength) {
            return frameLength * overlay.scaleFactor();
        }

        /** An x in the frame, as an x in the view. */
        public float translateX(float x) {
            return scale(x) - (scale(overlay.frameWidth) - overlay.getWidth()) / 2;
        }

        /** A y in the frame, as a y in the view. */
        public float translateY(float y) {
            return scale(y) - (scale(overlay.frameHeight) - overlay.getHeight()) / 2;
        }
    }

    /** The camera frame's size in pixels. Nothing is drawn until it is known. */
    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
    }

    public synchronized void clear() {
        graphics.clear();
    }

    private float scaleFactor() {
        return Math.max((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
