/*
 * Keeps a static registry that pairs each GLSurfaceView it creates with a JwVideoRendererGui, so
 * renderers can later be created for that view and the view can be released. A view must come from
 * newRendererGui before createRendererWithSurface or dispose can find it.
 */
package com.synetix.joywok.support.jwrtc;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class RendererGuiManager {

    /**
     * Entries stay here until dispose removes them.
     */
    private static Map<GLSurfaceView, JwVideoRendererGui> rendererGuis = new HashMap<>();

    public static GLSurfaceView newRendererGui(Context context) {

        GLSurfaceView view = new GLSurfaceView(context);

        // The callback is read at this moment, so a later setEglReadyCallback only affects views
        // created after it.
        JwVideoRendererGui rendererGui = JwVideoRendererGui.instanceWithSurfaceView(
                view,
                mEglContextReadyCallback
        );

        rendererGuis.put(view, rendererGui);

        return view;
    }

    public static VideoRenderer.Callbacks createRendererWithSurface(GLSurfaceView surfaceView) {
        JwVideoRendererGui renderGui = rendererGuis.get(surfaceView);

        // A view that was not made by newRendererGui, or was already disposed, yields null instead
        // of a renderer.
        if (renderGui != null) {
            return renderGui.create(
                    0, 0, 100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
        }
        return null;
    }

    private static Runnable mEglContextReadyCallback = new Runnable() {
        @Override
        public void run() {

        }
    };

    public static void setEglReadyCallback(Runnable callback) {
        // A null argument is ignored, which keeps the previous callback (at first the empty one
        // above).
        if (callback != null) {
            mEglContextReadyCallback = callback;
        }
    }

    public static void dispose(GLSurfaceView surfaceView) {
        JwVideoRendererGui renderGui = rendererGuis.remove(surfaceView);
        if (renderGui != null) {
            renderGui.dispose();
        }
    }
}
