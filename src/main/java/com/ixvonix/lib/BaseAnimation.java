/*
 * Root of the animation values that text pieces carry. Each subclass fixes its type code through
 * initType and sets parsed once its constructor has read its inputs.
 */
package com.ixvonix.lib;

import android.view.animation.Interpolator;

public abstract class BaseAnimation {
    public static final int TYPE_ALPHA = 0;
    public static final int TYPE_ROTATE = 1;
    public static final int TYPE_SCALE = 2;
    public static final int TYPE_TRANSLATE = 3;

    protected int type;
    protected boolean parsed = false;
    protected Interpolator interpolator;

    /**
     * initType runs here, before any subclass constructor body, so an override may only set type
     * and must not read subclass fields.
     */
    public BaseAnimation() {
        initType();
    }

    public boolean isParsed() {
        return parsed;
    }

    public int getType() {
        return type;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    protected abstract void initType();
}
