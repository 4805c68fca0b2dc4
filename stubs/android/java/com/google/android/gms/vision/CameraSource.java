/*
 * The frame thread is the only source of frames: no camera is opened, and a missing or undecodable
 * image file yields no frame that round.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for Play Services Vision's CameraSource: there is no camera here, so while started it
 * reads a frame about ten times a second from the image file named by the system property
 * "camera.image" and passes it to its detector.
 */
public class CameraSource {
    public static final String IMAGE_PROPERTY = "camera.image";

    private final Detector<?> detector;
    private volatile Thread frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** The preview surface is not drawn on: there is no camera picture to show. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (frameThread != null) return this;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (frameThread == Thread.currentThread()) {
                    deliverFrame();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "CameraSource frames");
        frameThread = thread;
        thread.start();
        return this;
    }

    private void deliverFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).isFile()) return;
        byte[] image;
        try {
            image = readAll(new File(path));
        } catch (IOException e) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (frame == null) return;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        frame.recycle();
        detector.receiveFrame(argb, width, height);
    }

    private static byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public void stop() {
        frameThread = null;
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) throw new IllegalArgumentException("No context supplied.");
            if (detector == null) throw new IllegalArgumentException("No detector supplied.");
            this.detector = detector;
        }

        /**
         * Checks the size as the library's builder does, but then drops it; frames take the image
         * file's size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            return this;
        }

        /**
         * The flag is ignored in this stub; the library's builder uses it for the camera's focus
         * mode.
         */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
