package com.ixvonix.lib;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * 把渲染结果输出到Surface或SurfaceTexture的窗口
 */
public class WindowSurfaceRenderer extends Renderer {
    private Surface surface;
    /**
     * When true, releaseSurface() also releases the Surface passed in. When false, the caller
     * keeps ownership of it.
     */
    private boolean releaseSurface;

    // 构造一个接收Surface数据并写入Surface中的窗口接口；渲染器的输出面在当前渲染器关闭的时候是否释放
    public WindowSurfaceRenderer(GlContext glContext, Surface surface, boolean releaseSurface) {
        super(glContext);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * Release the EGL surface.
     */
    public void releaseSurface() {
        // The EGL surface is released before the Surface it wraps.
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }

    /**
     * Changes the render context to glContext with the same Surface.
     * <p>
     * Not supported for SurfaceTexture-based windows.
     * @param glContext the new render context
     */
    public void setGlContext(GlContext glContext) {
        // surface is null for the SurfaceTexture constructor and after releaseSurface(), so both
        // cases throw here.
        if (surface == null) {
            // 基于SurfaceTexture创建时不支持切换环境
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        mRenderContext = glContext;
        createWindowSurface(surface);
    }

    /**
     * Creates an GL window surface with the specified surfaceTexture as the output target.
     * @param glContext   the current render context
     * @param surfaceTexture the SurfaceTexture instance acting as the output buffer source
     */
    public WindowSurfaceRenderer(GlContext glContext, SurfaceTexture surfaceTexture){
        super(glContext);
        createWindowSurface(surfaceTexture);
    }
}
