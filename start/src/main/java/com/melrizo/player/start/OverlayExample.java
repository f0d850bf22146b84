package com.melrizo.player.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.melrizo.player.util.ai.detector.FaceDetectionProcessor;
import com.melrizo.player.util.ai.detector.FaceGraphic;
import com.melrizo.player.util.ai.detector.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import facedetection.DetectedFace;

/**
 * The README's face overlay example: two 640x480 camera frames of faces go through the
 * processor, and the overlay, laid out at 800x600, is drawn into a PNG at -Dout. Face 7 is in
 * both frames: its attributes, set on the first frame, stay on its label in the second. Face -13
 * and the untracked face are new in the second frame and have no label lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayExample {
    @Test
    public void drawTwoFrames() throws Exception {
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.setFrameSize(640, 480);
        FaceDetectionProcessor processor = new FaceDetectionProcessor(overlay);

        List<FaceGraphic> first = processor.process(Arrays.asList(
            new DetectedFace(new Rect(60, 60, 180, 200), 7)));
        first.get(0).setAttributes("female", 0.93f, 31, 0.72f);

        processor.process(Arrays.asList(
            new DetectedFace(new Rect(80, 70, 200, 210), 7),
            new DetectedFace(new Rect(280, 100, 380, 220), -13),
            new DetectedFace(new Rect(460, 90, 580, 230), null)));

        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 600);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Stands in for the camera preview under the overlay.
        canvas.drawColor(Color.rgb(40, 60, 80));
        overlay.draw(canvas);

        String out = System.getProperty("out");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Face overlay written to " + out);
    }
}
