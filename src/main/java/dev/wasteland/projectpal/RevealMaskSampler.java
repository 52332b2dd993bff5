/*
 * Reduces one map cell to 64 known flags by querying a caller-supplied lookup at one point per
 * unit.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.List;

final class RevealMaskSampler {
    private RevealMaskSampler() {
    }

    // Samples the centre of each 32x32 unit of a 256x256 cell, row by row.
    static List<Boolean> sample(int cellX, int cellY, KnownLookup lookup) {
        ArrayList<Boolean> known = new ArrayList<>(64);
        for (int unitY = 0; unitY < 8; ++unitY) {
            for (int unitX = 0; unitX < 8; ++unitX) {
                // For cell (1, 2), unit (0, 0) samples world point (272, 528), and each flag lands
                // at index unitY * 8 + unitX.
                int sampleX = cellX * 256 + unitX * 32 + 16;
                int sampleY = cellY * 256 + unitY * 32 + 16;
                known.add(lookup.isKnown(sampleX, sampleY));
            }
        }
        return List.copyOf(known);
    }

    @FunctionalInterface
    interface KnownLookup {
        boolean isKnown(int x, int y);
    }
}
