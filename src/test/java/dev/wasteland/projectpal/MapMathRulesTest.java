/*
 * Unit tests for small pure map helpers: LineClipper.subtract, RevealMaskSampler.sample, and
 * PzDashboardSource's static helpers for item condition, polygon point budgets, 300-unit cell
 * ranges and map file priority. Each test feeds hand-picked values whose expected results can be
 * traced by hand.
 */
package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.wasteland.projectpal.LineClipper.Rectangle;
import dev.wasteland.projectpal.LineClipper.Segment;
import dev.wasteland.projectpal.ProjectPalModels.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapMathRulesTest {
    private static Segment segment(double x1, double y1, double x2, double y2) {
        return new Segment(new Point(x1, y1), new Point(x2, y2));
    }

    @Test
    void subtractKeepsThePiecesOutsideEveryRectangle() {
        Segment road = segment(0, 0, 10, 0);
        Rectangle middle = new Rectangle(4, -1, 6, 1);
        // The road 0..10 crosses the rectangle's x range 4..6. The inside part is removed, and the
        // boundary points 4 and 6 stay as piece ends.
        assertEquals(List.of(segment(0, 0, 4, 0), segment(6, 0, 10, 0)), LineClipper.subtract(List.of(road), List.of(middle)));
        // Each rectangle cuts what the previous ones left.
        assertEquals(List.of(segment(0, 0, 1, 0), segment(2, 0, 4, 0), segment(6, 0, 10, 0)),
                LineClipper.subtract(List.of(road), List.of(middle, new Rectangle(1, -1, 2, 1))));
        // The vertical segment at x = 5 lies inside the rectangle's y range -2..5 up to y = 5, so
        // only 5..10 remains.
        assertEquals(List.of(segment(5, 5, 5, 10)),
                LineClipper.subtract(List.of(segment(5, 0, 5, 10)), List.of(new Rectangle(0, -2, 10, 5))));
        // A segment lying wholly inside the rectangle leaves nothing.
        assertEquals(List.of(), LineClipper.subtract(List.of(segment(4.5, 0, 5.5, 0)), List.of(middle)));
        // A parallel segment outside it, or one passing beside it, stays whole.
        assertEquals(List.of(segment(0, 5, 10, 5)), LineClipper.subtract(List.of(segment(0, 5, 10, 5)), List.of(middle)));
        assertEquals(List.of(segment(0, 3, 3, 0)), LineClipper.subtract(List.of(segment(0, 3, 3, 0)), List.of(middle)));
    }

    @Test
    void revealMaskSamplesUnitCentresRowByRow() {
        List<int[]> asked = new ArrayList<>();
        // Cell (1, -1) starts at x 256, y -256 and is sampled as 8 by 8 units of 32, each at its
        // centre, 16 in. Only unit (3, 5) answers true, and it lands at index 5 * 8 + 3 = 43,
        // because the flags run row by row with x changing fastest.
        List<Boolean> known = RevealMaskSampler.sample(1, -1, (x, y) -> {
            asked.add(new int[]{x, y});
            return x == 256 + 3 * 32 + 16 && y == -256 + 5 * 32 + 16;
        });
        assertEquals(64, known.size());
        for (int index = 0; index < 64; index++) {
            assertEquals(index == 5 * 8 + 3, known.get(index), "flag " + index);
            assertEquals(256 + index % 8 * 32 + 16, asked.get(index)[0]);
            assertEquals(-256 + index / 8 * 32 + 16, asked.get(index)[1]);
        }
    }

    @Test
    void conditionIsShownByTypeOnlyWithAPositiveMaximum() {
        // With a maximum of 0 in the last argument the result is false despite the first flag.
        // With every flag off, the sixth value equal to the maximum (10 of 10) gives false, and
        // one below it (9) gives true.
        assertFalse(PzDashboardSource.conditionApplicable(true, false, false, 1, true, 3, 0));
        assertTrue(PzDashboardSource.conditionApplicable(true, false, false, 0, false, 10, 10));
        assertTrue(PzDashboardSource.conditionApplicable(false, true, false, 0, false, 10, 10));
        assertFalse(PzDashboardSource.conditionApplicable(false, true, true, 1, true, 3, 10));
        assertTrue(PzDashboardSource.conditionApplicable(false, false, false, 1, false, 10, 10));
        assertTrue(PzDashboardSource.conditionApplicable(false, false, false, 0, true, 10, 10));
        assertTrue(PzDashboardSource.conditionApplicable(false, false, false, 0, false, 9, 10));
        assertFalse(PzDashboardSource.conditionApplicable(false, false, false, 0, false, 10, 10));
    }

    @Test
    void polygonPointCountStopsAtTheCapWithoutOverflow() {
        // 9,000 + 1,000 reaches the cap of 10,000 and passes, while 1,001 goes over and returns
        // -1. 1 + MAX_VALUE would wrap negative in an int, yet still returns -1, and negative
        // inputs are refused.
        assertEquals(10_000, PzDashboardSource.boundedPolygonPointCount(9_000, 1_000));
        assertEquals(-1, PzDashboardSource.boundedPolygonPointCount(9_000, 1_001));
        assertEquals(-1, PzDashboardSource.boundedPolygonPointCount(1, Integer.MAX_VALUE));
        assertEquals(-1, PzDashboardSource.boundedPolygonPointCount(-1, 5));
        assertEquals(-1, PzDashboardSource.boundedPolygonPointCount(5, -1));
    }

    @Test
    void replacementRangeCoversTheTouched300UnitCells() {
        // The expected ranges fit 256-unit cells. Cell 7 spans 1792..2048, which is 5.97..6.83 in
        // 300-unit cells, giving 5..6. Cell -3 spans -768..-512, which is -2.56..-1.71, giving
        // -3..-2.
        assertEquals(new PzDashboardSource.Cell300Range(5, 6), PzDashboardSource.replacementCellRange(7));
        assertEquals(new PzDashboardSource.Cell300Range(0, 0), PzDashboardSource.replacementCellRange(0));
        assertEquals(new PzDashboardSource.Cell300Range(-1, 0), PzDashboardSource.replacementCellRange(-1));
        assertEquals(new PzDashboardSource.Cell300Range(-3, -2), PzDashboardSource.replacementCellRange(-3));
        // Cell 74 ends exactly at 300-unit cell 64, which is included.
        assertEquals(new PzDashboardSource.Cell300Range(63, 64), PzDashboardSource.replacementCellRange(74));
    }

    @Test
    void mapFilePriorityIsTheFirstCaseInsensitiveIndex() {
        // "westfield" at index 1 matches before "Westfield" at 2 because the comparison ignores
        // case and the first hit wins. A name that does not match gives -1.
        List<String> directories = List.of("Muldraugh", "westfield", "Westfield");
        assertEquals(1, PzDashboardSource.mapFilePriority(directories, "WESTFIELD"));
        assertEquals(0, PzDashboardSource.mapFilePriority(directories, "muldraugh"));
        assertEquals(-1, PzDashboardSource.mapFilePriority(directories, "Riverside"));
    }
}
