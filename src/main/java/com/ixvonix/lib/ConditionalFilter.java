/*
 * Holds a shader filter whose program can be pinned to the posterize shader at construction, and
 * pushes the extension flag onto whichever program is active. Later filter-type changes swap and
 * relink the program only when it is not pinned.
 */
package com.ixvonix.lib;

import android.content.Context;

public final class ConditionalFilter extends ShaderFilter {
    private boolean useCustomProgram;
    private boolean extensionEnabled;

    /**
     * With useCustomProgram the posterize program replaces filterImpl; extensionEnabled is set to
     * true whatever is passed.
     */
    public ConditionalFilter(final Context context, MediaConfig config, final boolean useCustomProgram, final boolean extensionEnabled) {
        super(context, config);
        this.useCustomProgram = useCustomProgram;
        this.extensionEnabled = true;
        if (this.useCustomProgram) {
            this.filterImpl = new PosterizeShaderProgram(this.context);
        }
        this.filterImpl.extensionEnabled = this.extensionEnabled;
    }

    /**
     * With a pinned program only filterType is recorded; otherwise the flag is copied again onto
     * the program left by the super call, and relinking waits until a context exists.
     */
    @Override
    public final void setFilterType(final TextureFilter filter) {
        if (!this.useCustomProgram) {
            super.setFilterType(filter);
            this.filterImpl.extensionEnabled = this.extensionEnabled;
            if (super.context != null) {
                this.linkProgram(this.filterImpl.getVertexShader(), this.filterImpl.getFragmentShader());
            }
        }
        this.filterType = filter;
    }
}
