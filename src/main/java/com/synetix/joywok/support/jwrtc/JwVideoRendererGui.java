package com.synetix.joywok.support.jwrtc;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain stand-in of a per-view video renderer (one GLSurfaceView each, for group video).
 * The media engine is not rebuilt: the view is cleared to black and the renderers made on it
 * keep their place; no frame is decoded or drawn.
 */
public class JwVideoRendererGui implements GLSurfaceView.Renderer {

    private GLSurfaceView mSurface;
    private final ArrayList<Renderer> mRenderers = new ArrayList<>();

    static class Renderer implements VideoRenderer.Callbacks {
        final GLSurfaceView surface;
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;

        Renderer(GLSurfaceView surface) {
            this.surface = surface;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            if ( surface != null ) {
                surface.requestRender();
            }
            VideoRenderer.renderFrameDone(frame);
        }
    }

    private JwVideoRendererGui(GLSurfaceView surface) {
        mSurface = surface;
    }

    /** Binds a renderer to the view; eglContextReadyCallback runs on the main thread. */
    public static JwVideoRendererGui instanceWithSurfaceView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        JwVideoRendererGui gui = new JwVideoRendererGui(surface);
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(gui);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if ( eglContextReadyCallback != null ) {
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
        return gui;
    }

    /** A renderer for the area (x, y, width, height), in percent of the view. */
    public synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                       RendererCommon.ScalingType scalingType, boolean mirror) {
        Renderer r = new Renderer(mSurface);
        r.x = x;
        r.y = y;
        r.width = width;
        r.height = height;
        r.scalingType = scalingType;
        r.mirror = mirror;
        mRenderers.add(r);
        return r;
    }

    public synchronized void dispose() {
        mRenderers.clear();
        mSurface = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
