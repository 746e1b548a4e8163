/*
 * Supplies BasicTextureFilter with a fragment shader that turns each sampled pixel to gray and
 * scales its alpha; the base class's extensionEnabled flag picks between the external-image
 * sampler and a plain 2D sampler.
 */
package com.ixvonix.lib;

import android.content.Context;

/**
 * Outputs grayscale: value = 1.2 × (0.4r + 0.3g + 0.3b), alpha scaled by u_Alpha.
 */
public final class GrayscaleShaderProgram extends BasicTextureFilter {
    public GrayscaleShaderProgram(final Context context) {
        super(context);
    }
    
    @Override
    public final String getFragmentShader() {
        // The weights sum to 1.0, so white gives 1.2, which the framebuffer clamps to 1.0; the
        // sampler type follows extensionEnabled.
        if (super.extensionEnabled) {
            // The #extension directive has to come before any declaration, so it leads the source;
            // samplerExternalOES then reads an external image such as a camera or decoder frame.
            // Example: pixel (0.5, 0.5, 0.5) gives dot 0.5, times 1.2 = 0.6.
            return "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES u_Texture; \nprecision mediump float;varying vec2 v_TexCoordinate;uniform float u_Alpha; void main() {  vec4 texC = texture2D(u_Texture, v_TexCoordinate); float value = 1.2 * dot(texC.rgb, vec3(0.4, 0.3, 0.3)); \ntexC.rgb = vec3(value, value, value); \ntexC.a *= u_Alpha; \ngl_FragColor = texC; \n} \n";
        }
        // The same math on an ordinary 2D texture. Example: pure red (1, 0, 0) gives 0.4 × 1.2 =
        // 0.48 gray.
        return "uniform sampler2D u_Texture; \nprecision mediump float;varying vec2 v_TexCoordinate;uniform float u_Alpha; void main() {  vec4 texC = texture2D(u_Texture, v_TexCoordinate); float value = 1.2 * dot(texC.rgb, vec3(0.4, 0.3, 0.3)); \ntexC.rgb = vec3(value, value, value); \ntexC.a *= u_Alpha; \ngl_FragColor = texC; \n} \n";
    }
}
