/*
 * Empty effect that reports its files as present, has nothing to delete, gives 0 as its tip
 * resource and adds no renderers.
 */
package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.R;

/**
 * 无特效
 */
public final class NoneEffect extends BaseEffect {

    @Override
    public boolean hasFiles() {
        // No assets are needed, so this is unconditionally true.
        return true;
    }

    @Override
    public void deleteFiles() {
    }

    /**
     * Stays disabled after init; deleteFiles has nothing to delete.
     */
    @Override
    public final void init(Context context, MediaConfig config) {
        super.init(context, config);
        enabled = false;
    }

    @Override
    public final int getIconRes() {
        return R.mipmap.mask_effect_none;
    }

    @Override
    public final int getTitleRes() {
        return R.string.general_effect_title;
    }

    @Override
    public int getTipRes() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "none";
    }

    @Override
    public final void reset() {
        super.reset();
    }
}
