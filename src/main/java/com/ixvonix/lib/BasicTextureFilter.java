package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

/**
 * Loads the raw shader sources for the basic texture filter.
 */
public class BasicTextureFilter
{
    private static final String TAG = "BasicTextureFilter";

    private Context context;

    /**
     * Defaults to false, which selects the non-extension fragment shader.
     */
    protected boolean extensionEnabled = false;

    public BasicTextureFilter(Context context) {
        this.context = context;
    }

    /**
     * Returns the vertex shader source.
     */
    public String getVertexShader() {
        // The resource is read again on every call; nothing is cached.
        String rawString = ResourceReader.readRawText(context, R.raw.basic_v);
        Logger.debug(TAG, rawString);
        return rawString;
    }

    /**
     * Returns the fragment shader source.
     */
    public String getFragmentShader() {
        String rawString;
        // The flag is read at call time, so setExtensionEnabled must run before this call.
        if(extensionEnabled) {
            rawString = ResourceReader.readRawText(context, R.raw.basic_f);
        } else {
            rawString = ResourceReader.readRawText(context, R.raw.basic_nonext_f);
            Logger.debug(TAG, rawString);
        }
        return rawString;
    }

    /**
     * Set if video extension texture is enabled.
     */
    public void setExtensionEnabled(boolean enable) {
        // This only affects later getFragmentShader calls. Source already returned is unchanged.
        this.extensionEnabled = enable;
    }
}
