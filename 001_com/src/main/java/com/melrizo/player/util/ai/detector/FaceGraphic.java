/*
 * Draws one detected face on an overlay canvas: a dot at the face center, a stroked box around it,
 * and a filled label panel below listing whichever attributes are known. A new instance can copy
 * label state from the instance that tracked the same face before, so the text persists across
 * frames while the box follows the new detection. draw sizes the panel in a measuring pass, then
 * writes the lines in a second pass that must test the same conditions in the same order.
 */
package com.melrizo.player.util.ai.detector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melrizo.player.util.DateUtil;

import java.util.Locale;

import facedetection.DetectedFace;

public class FaceGraphic extends GraphicOverlay.Graphic {
    /**
     * Each row pairs a text color (index 0) with the color of the box outline and label fill
     * (index 1); draw picks a row by tracking id modulo 10, so only ten rows are reachable.
     */
    private static final int[][] COLOR_SCHEMES = new int[][]{
        new int[]{Color.BLACK, Color.WHITE},
        new int[]{Color.WHITE, Color.MAGENTA},
        new int[]{Color.BLACK, Color.LTGRAY},
        new int[]{Color.WHITE, Color.RED},
        new int[]{Color.WHITE, Color.BLUE},
        new int[]{Color.WHITE, Color.DKGRAY},
        new int[]{Color.BLACK, Color.CYAN},
        new int[]{Color.BLACK, Color.YELLOW},
        new int[]{Color.WHITE, Color.BLACK},
        new int[]{Color.BLACK, Color.GREEN}
    };

    private final Paint centerPaint; // Point paint
    private final Paint[] textPaints;
    private final Paint[] boxPaints;
    private final Paint[] labelPaints;

    public final DetectedFace face;
    /**
     * Label state: gender shows only when gender and genderConfidence are both non-null, age only
     * when above zero, and smiling only when non-null.
     */
    private String gender;
    private Float genderConfidence;
    private int age;
    private Float smilingProbability;
    /**
     * Assigned only by copying from a previous tracked face; when non-null, its label line also
     * prints confidence.
     */
    private Long localId;
    private Double confidence;

    /**
     * Zero, the default, hides the first-seen line.
     */
    private long firstSeenTime;

    /**
     * With a null prevTrackedFace every attribute keeps its default, so the label stays empty
     * until setAttributes supplies values.
     */
    FaceGraphic(GraphicOverlay overlay, DetectedFace face, FaceGraphic prevTrackedFace) {
        super(overlay);
        this.face = face;

        // Copy previous face state if exists
        if (prevTrackedFace != null) {
            localId = prevTrackedFace.localId;
            confidence = prevTrackedFace.confidence;
            firstSeenTime = prevTrackedFace.firstSeenTime;
            gender = prevTrackedFace.gender;
            genderConfidence = prevTrackedFace.genderConfidence;
            age = prevTrackedFace.age;
            smilingProbability = prevTrackedFace.smilingProbability;
        }

        // Point Paint
        centerPaint = new Paint();
        centerPaint.setColor(Color.WHITE);

        // Text Paint
        this.textPaints = new Paint[COLOR_SCHEMES.length];
        this.boxPaints = new Paint[COLOR_SCHEMES.length];
        this.labelPaints = new Paint[COLOR_SCHEMES.length];
        // One text, box and label Paint per scheme; the box stroke is a quarter of the 20 px text
        // size, which is 5 px.
        for (int i = 0; i < textPaints.length; i++) {
            textPaints[i] = new Paint();
            textPaints[i].setColor(COLOR_SCHEMES[i][0]);
            float textSize = 20.0f; // pixel
            textPaints[i].setTextSize(textSize);

            // Paint for bounding box
            boxPaints[i] = new Paint();
            boxPaints[i].setColor(COLOR_SCHEMES[i][1]);
            boxPaints[i].setStyle(Paint.Style.STROKE);
            boxPaints[i].setStrokeWidth(textSize / 4);

            // Paint for label
            labelPaints[i] = new Paint();
            labelPaints[i].setColor(COLOR_SCHEMES[i][1]);
            labelPaints[i].setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Replaces all four values together, so passing null or zero for one hides its line on the
     * next draw instead of keeping the old value.
     */
    public void setAttributes(final String gender, final Float genderConfidence,
                              final int age, final Float smilingProbability) {
        this.gender = gender;
        this.genderConfidence = genderConfidence;
        this.age = age;
        this.smilingProbability = smilingProbability;
    }

    @Override
    public void draw(Canvas canvas) {
        DetectedFace face = this.face;
        if (face == null) {
            return;
        }

        // Draw a dot on the center point
        float faceCenterX = translateX(face.getBoundingBox().centerX());
        float faceCenterY = translateY(face.getBoundingBox().centerY());
        canvas.drawCircle(faceCenterX, faceCenterY, 8, centerPaint);

        // The box is rebuilt around the translated center from the scaled half width and height,
        // so it stays centered on the dot; a width of 100 places left and right scale(50) on
        // either side.
        float left = faceCenterX - scale(face.getBoundingBox().width() / 2f);
        float top = faceCenterY - scale(face.getBoundingBox().height() / 2f);
        float right = faceCenterX + scale(face.getBoundingBox().width() / 2f);
        float bottom = faceCenterY + scale(face.getBoundingBox().height() / 2f);

        // Color
        int colorId = 0;
        if (face.getTrackingId() != null) {
            // The remainder can be negative, so abs keeps the index in 0..9, e.g. id -23 gives -3
            // and then scheme 3; without a tracking id, scheme 0 is used.
            colorId = Math.abs(face.getTrackingId() % 10);
        }

        // Derive bounding box label box width and height, then draw it
        float labelBoxWidth = 0f;
        // Height starts at 5 px of padding and grows 25 px per shown line, so three lines make an
        // 80 px panel; width becomes the widest measured line plus 5.
        float labelBoxHeight = 5f;
        String text;
        if (gender != null && genderConfidence != null) {
            text = String.format(Locale.US, "Gender: %s - %.2f",
                                 gender, genderConfidence);
            labelBoxHeight += 25f;
            labelBoxWidth = Math.max(labelBoxWidth, textPaints[colorId].measureText(text));
        }
        if (age > 0) {
            text = String.format(Locale.US, "Age: %d", age);
            labelBoxHeight += 25f;
            labelBoxWidth = Math.max(labelBoxWidth, textPaints[colorId].measureText(text));
        }
        if (smilingProbability != null) {
            text = String.format(Locale.US, "Smiling: %.2f", smilingProbability);
            labelBoxHeight += 25f;
            labelBoxWidth = Math.max(labelBoxWidth, textPaints[colorId].measureText(text));
        }
        if (localId != null) {
            text = String.format(Locale.US, "LocalID: %d - %.2f", localId, confidence);
            labelBoxHeight += 25f;
            labelBoxWidth = Math.max(labelBoxWidth, textPaints[colorId].measureText(text));
        }
        if (firstSeenTime > 0) {
            text = String.format(Locale.US, "FirstTime: %s", DateUtil.formatTime(firstSeenTime));
            labelBoxHeight += 25f;
            labelBoxWidth = Math.max(labelBoxWidth, textPaints[colorId].measureText(text));
        }
        // Minor extra space on width
        labelBoxWidth += 5;

        // Draw label box below the face box
        canvas.drawRect(left - 5, bottom + 0,
                        left + 5 + labelBoxWidth, bottom + labelBoxHeight, labelPaints[colorId]);

        // Draw Face Box
        canvas.drawRect(left, top, right, bottom, boxPaints[colorId]);

        // Draw label info
        float offset = 20.0f; // Start from here
        // The first baseline sits 20 px below the face box and each line moves the next down 25
        // px, giving 20, 45 and 70 for three lines inside the 80 px panel; keep these checks in
        // step with the measuring pass above.
        if (gender != null && genderConfidence != null) {
            text = "Gender: " + String.format(Locale.US, "%s - %.2f",
                                          gender, genderConfidence);
            canvas.drawText(text, left, bottom + offset, textPaints[colorId]);
            offset += 25f;
        }
        if (age > 0) {
            text = "Age: " + String.format(Locale.US, "%d", age);
            canvas.drawText(text, left, bottom + offset, textPaints[colorId]);
            offset += 25f;
        }
        if (smilingProbability != null) {
            text = "Smiling: " + String.format(Locale.US, "%.2f", smilingProbability);
            canvas.drawText(text, left, bottom + offset, textPaints[colorId]);
            offset += 25f;
        }
        if (localId != null) {
            text = "LocalId: " + String.format(Locale.US, "%d - %.2f", localId, confidence);
            canvas.drawText(text, left, bottom + offset, textPaints[colorId]);
            offset += 25f;
        }
        if (firstSeenTime > 0) {
            text = "FirstTime: " + String.format(Locale.US, "%s", DateUtil.formatTime(firstSeenTime));
            canvas.drawText(text, left, bottom + offset, textPaints[colorId]);
        }
    }
}
