package com.ixvonix.lib;

/**
 * Declaration order fixes each constant's ordinal.
 */
public enum TextureFilter {
    BASIC_TEXTURE_FILTER, GRAY_TEXTURE_FILTER, GRAY_FILTER, RANDOM_TEXTURE_FILTER
}
