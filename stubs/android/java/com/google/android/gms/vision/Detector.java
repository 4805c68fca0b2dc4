package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play Services Vision's Detector (its real detectors run inside Google Play
 * services): it finds items in the frames the camera stand-in delivers and hands them to the one
 * processor set on it.
 */
public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    /** Releases the processor; a new one may be set afterwards. */
    public void release() {
        setProcessor(null);
    }

    /** Finds the items in a frame of ARGB pixels. */
    protected abstract SparseArray<T> detect(int[] argb, int width, int height);

    /**
     * In this stub it takes raw ARGB pixels and is package-private; the real receiveFrame is
     * public and takes a Frame.
     */
    void receiveFrame(int[] argb, int width, int height) {
        Processor<T> current;
        synchronized (processorLock) {
            current = processor;
        }
        if (current == null) return;
        current.receiveDetections(new Detections<T>(detect(argb, width, height)));
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
