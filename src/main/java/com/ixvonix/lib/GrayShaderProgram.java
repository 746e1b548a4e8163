/*
 * Shader program that paints every covered fragment a flat mid-gray at u_Alpha opacity, ignoring
 * the bound texture's content.
 */
package com.ixvonix.lib;

import android.content.Context;

public final class GrayShaderProgram extends BasicTextureFilter {
    public GrayShaderProgram(final Context context) {
        super(context);
    }
    
    /**
     * Only positions are passed on; no texture coordinate varying is needed because the fragment
     * shader samples nothing.
     */
    @Override
    public final String getVertexShader() {
        return "attribute vec4 a_Position;uniform mat4 u_MVPMatrix;void main() {  gl_Position = u_MVPMatrix * a_Position;}\n";
    }
    
    @Override
    public final String getFragmentShader() {
        // The extension branch differs only in declaring an external OES sampler for u_Texture.
        if (super.extensionEnabled) {
            return "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES u_Texture; \nprecision mediump float;uniform float u_Alpha; void main() {gl_FragColor = vec4(0.5, 0.5, 0.5, u_Alpha); \n} \n";
        }
        return "uniform sampler2D u_Texture; \nprecision mediump float;uniform float u_Alpha; void main() {gl_FragColor = vec4(0.5, 0.5, 0.5, u_Alpha); \n} \n";
    }
}
