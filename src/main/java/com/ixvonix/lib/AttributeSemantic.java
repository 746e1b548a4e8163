package com.ixvonix.lib;

/**
 * Semantics of the VertexAttributes.
 */
public enum AttributeSemantic {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal().
     */
    Position,

    TexCoords,

    Color,

    Normal

}
