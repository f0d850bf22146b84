// Stand-in for the face-detection SDK's result: one face found in a camera frame.
package facedetection;

import android.graphics.Rect;

/**
 * A face's bounding box in the frame's coordinates and its tracking id, which stays the same for
 * one face from frame to frame.
 */
public class DetectedFace {
    private final Rect boundingBox;
    private final Integer trackingId;

    /** trackingId may be null when the detector does not track faces. */
    public DetectedFace(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** May be null. */
    public Integer getTrackingId() {
        return trackingId;
    }
}
