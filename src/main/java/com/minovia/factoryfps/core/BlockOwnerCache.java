/*
 * Direct-mapped cache from a packed block position to an owner string: each position maps to one
 * slot, and a later put to that slot replaces the earlier entry.
 */
package com.minovia.factoryfps.core;

import java.util.Arrays;

public final class BlockOwnerCache {
    private final int mask;
    private final long[] positions;
    private final String[] owners;

    public BlockOwnerCache(int capacity) {
        // Requiring a power of two of at least 2 lets capacity - 1 act as the index mask.
        if (capacity < 2 || Integer.bitCount(capacity) != 1) {
            throw new IllegalArgumentException("capacity must be a power of two");
        }
        this.mask = capacity - 1;
        this.positions = new long[capacity];
        this.owners = new String[capacity];
    }

    public String get(long packedPosition) {
        int index = index(packedPosition);
        // A null owner marks an empty slot; clear nulls only the owners, so stale positions never
        // match.
        return owners[index] != null && positions[index] == packedPosition ? owners[index] : null;
    }

    public void put(long packedPosition, String owner) {
        int index = index(packedPosition);
        positions[index] = packedPosition;
        owners[index] = owner == null ? "" : owner;
    }

    public void clear() {
        Arrays.fill(owners, null);
    }

    private int index(long packedPosition) {
        // XORs the high and low 32 bits before masking, so bits from both halves of the packed
        // position affect the slot.
        return ((int) (packedPosition ^ (packedPosition >>> 32))) & mask;
    }
}
