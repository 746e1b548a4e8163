/*
 * Shader program that turns each texel's luminance into a code split across the green and blue
 * channels, with red zero and alpha from u_Alpha.
 */
package com.ixvonix.lib;

import android.content.Context;

public final class PosterizeShaderProgram extends BasicTextureFilter {
    public PosterizeShaderProgram(final Context context) {
        super(context);
    }

    /**
     * Luminance uses weights 0.299, 0.587 and 0.114 and is scaled to 0..255; green keeps bits 5 to
     * 7 over 63 and blue the low five bits over 31. Luminance 200 gives green 6/63 and blue 8/31.
     * The extension branch differs only in the sampler.
     */
    @Override
    public final String getFragmentShader() {
        if (super.extensionEnabled) {
            return "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES u_Texture; \nprecision mediump float; precision mediump int; varying vec2 v_TexCoordinate; uniform float u_Alpha; void main() {   vec4 texColor = texture2D(u_Texture, v_TexCoordinate);   float lum = 0.299 * float(texColor.r);   lum = lum + 0.587 * float(texColor.g);   lum = lum + 0.114 * float(texColor.b);   int green = int(lum * 255.0);   int blue = green;   green = (green / 32);   green = green - (green / 8) * 8;   blue = blue - (blue / 32) * 32;   gl_FragColor.rgba = vec4(0.0, float(green) / 63.0, float(blue) / 31.0, u_Alpha); }\n";
        }
        return "uniform sampler2D u_Texture; \nprecision mediump float; precision mediump int; varying vec2 v_TexCoordinate; uniform float u_Alpha; void main() {   vec4 texColor = texture2D(u_Texture, v_TexCoordinate);   float lum = 0.299 * float(texColor.r);   lum = lum + 0.587 * float(texColor.g);   lum = lum + 0.114 * float(texColor.b);   int green = int(lum * 255.0);   int blue = green;   green = (green / 32);   green = green - (green / 8) * 8;   blue = blue - (blue / 32) * 32;   gl_FragColor.rgba = vec4(0.0, float(green) / 63.0, float(blue) / 31.0, u_Alpha); }\n";
    }
}
