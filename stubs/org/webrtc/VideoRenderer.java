// Stand-in for the WebRTC library (org.webrtc), which no registry here serves. Media engine: not rebuilt;
// only the members the app calls, holding their values so the call screens run without a camera or network media.
package org.webrtc;

public class VideoRenderer {
    /** A video frame; the stand-in never produces one. */
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Hands a frame back to the engine; the stand-in holds no frame buffer to free. */
    public static void renderFrameDone(I420Frame frame) {
    }

    private Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        callbacks = null;
    }
}
