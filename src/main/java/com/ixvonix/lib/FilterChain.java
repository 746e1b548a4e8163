/*
 * Keeps the base texture filter's fragment shader and adds a public array of six texture slots,
 * each null after construction.
 */
package com.ixvonix.lib;

import android.content.Context;

public final class FilterChain extends BasicTextureFilter {
    public GlTexture[] passes;
    
    public FilterChain(final Context context) {
        super(context);
        this.passes = new GlTexture[6];
    }
    
    @Override
    public final String getFragmentShader() {
        return super.getFragmentShader();
    }
}
