/*
 * Feeds DetectedFace lists to FaceDetectionProcessor, which puts graphics for them on a
 * GraphicOverlay. The overlay is then drawn onto a Canvas that records rect colours and texts
 * instead of painting. Each process call replaces the previous frame's graphics. A face whose
 * tracking id reappears keeps the attributes set on its graphic, and the rect colour follows the
 * id.
 */
package com.melrizo.player.util.ai.detector;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import facedetection.DetectedFace;

@RunWith(RobolectricTestRunner.class)
public class FaceOverlayTest {
    private final GraphicOverlay overlay =
        new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
    private final FaceDetectionProcessor processor = new FaceDetectionProcessor(overlay);

    private static DetectedFace face(Integer trackingId) {
        return new DetectedFace(new Rect(10, 10, 50, 50), trackingId);
    }

    /** Draws the overlay; returns each rect's colour and each text, in drawing order. */
    private List<Object> draw() {
        List<Object> drawn = new ArrayList<>();
        overlay.setFrameSize(100, 100);
        overlay.layout(0, 0, 100, 100);
        // Only drawRect and drawText are overridden, so just those calls are recorded. Each face
        // contributes two rect colours.
        overlay.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add(paint.getColor());
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void eachFrameReplacesTheGraphicsAndTrackedFacesKeepTheirAttributes() {
        // The first returned graphic belongs to face 7. Its attributes must survive into the next
        // frame, where 7 comes second and the untracked face is gone.
        processor.process(Arrays.asList(face(7), face(8), face(null)))
            .get(0).setAttributes("female", 0.9f, 30, 0.5f);
        // After this frame there are four rect colours, two per face, and label text only for face
        // 7. The gender probability is printed with two decimals.
        processor.process(Arrays.asList(face(8), face(7)));
        assertEquals(Arrays.asList(Color.BLACK, Color.BLACK, Color.YELLOW, Color.YELLOW,
                                   "Gender: female - 0.90", "Age: 30", "Smiling: 0.50"), draw());
    }

    @Test
    public void negativeIdsUseTheirLastDigitAndMissingIdsTheFirstScheme() {
        processor.process(Arrays.asList(face(-13), face(null)));
        // -13 is coloured as its last digit 3 would be, and the untracked face gets the first
        // colour scheme.
        assertEquals(Arrays.asList(Color.RED, Color.RED, Color.WHITE, Color.WHITE), draw());
    }

    @Test
    public void labelListsOnlyKnownValues() {
        // With a null gender probability the gender line is dropped even though a gender is given.
        // Age 0 is dropped too, leaving only the smiling line.
        processor.process(Arrays.asList(face(1))).get(0).setAttributes("male", null, 0, 0.25f);
        assertEquals(Arrays.asList(Color.MAGENTA, Color.MAGENTA, "Smiling: 0.25"), draw());
    }
}
