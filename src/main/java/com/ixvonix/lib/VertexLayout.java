/*
 * Builds an interleaved vertex format from attributes in the order they are added. Byte offsets
 * and the stride are computed lazily, on the first getStride or getField call after a change.
 * Fields are found by semantic.
 */
package com.ixvonix.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VertexLayout {
    private List<VertexAttribute> fields;
    private Map<AttributeSemantic, VertexAttribute> fieldsBySemantic;
    private int stride;

    /**
     * Set by addField and cleared once offsets are computed, so that repeated getters do not
     * recompute them.
     */
    private boolean dirty;

    public VertexLayout() {
        fields = new ArrayList<VertexAttribute>();
        fieldsBySemantic = new HashMap<AttributeSemantic, VertexAttribute>();
        dirty = true;
    }

    public final VertexLayout addField(VertexAttribute field) {
        fields.add(field);
        // A second field with the same semantic replaces the first one in the lookup. Both fields
        // still stay in the list and take up space in the stride.
        fieldsBySemantic.put(field.semantic, field);
        dirty = true;
        return this;
    }

    /**
     * Each field's offset is the running sum of earlier byte sizes. For example, fields of 12 and
     * 8 bytes get offsets 0 and 12, and the stride is 20.
     */
    private void computeOffsets() {
        if (!dirty) {
            return;
        }

        int off = 0;

        for (VertexAttribute field : fields) {
            field.setOffset(off);
            off += field.getByteSize();
        }

        stride = off;
        dirty = false;
    }

    public final int getStride() {
        computeOffsets();
        return stride;
    }

    public final VertexAttribute getField(AttributeSemantic semantic) {
        computeOffsets();
        return fieldsBySemantic.get(semantic);
    }
}
