package com.melrizo.player.util.ai.detector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import facedetection.DetectedFace;

/**
 * Puts each frame's detected faces on the overlay, one FaceGraphic per face. A face whose tracking
 * id was in the previous frame gets that frame's graphic, so what was known of it carries over.
 */
public class FaceDetectionProcessor {
    private final GraphicOverlay overlay;
    private Map<Integer, FaceGraphic> previousByTrackingId = new HashMap<>();

    public FaceDetectionProcessor(GraphicOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Replaces the overlay's graphics with the frame's faces and redraws it. Returns the new
     * graphics in the faces' order, for the caller to set attributes on.
     */
    public List<FaceGraphic> process(List<DetectedFace> faces) {
        List<FaceGraphic> graphics = new ArrayList<>();
        Map<Integer, FaceGraphic> byTrackingId = new HashMap<>();
        overlay.clear();
        for (DetectedFace face : faces) {
            Integer trackingId = face.getTrackingId();
            FaceGraphic graphic = new FaceGraphic(overlay, face,
                                                  previousByTrackingId.get(trackingId));
            if (trackingId != null) {
                byTrackingId.put(trackingId, graphic);
            }
            overlay.add(graphic);
            graphics.add(graphic);
        }
        previousByTrackingId = byTrackingId;
        overlay.postInvalidate();
        return graphics;
    }
}
