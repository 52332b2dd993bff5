/*
 * Tests VectorPages paging over a traversal and the CellTraversal that turns world map cells into
 * primitives. The paging tests feed a made-up traversal whose primitives carry their number in the
 * x of their first point, and they count how often a traversal is started, which shows when pages
 * reuses its open traversal and when it begins again. The cell tests build cells from map
 * features, drain the traversal and compare the primitives and the truncated flag.
 */
package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.wasteland.projectpal.ProjectPalModels.Point;
import dev.wasteland.projectpal.ProjectPalModels.VectorCellPage;
import dev.wasteland.projectpal.ProjectPalModels.VectorPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zombie.worldMap.WorldMapCell;
import zombie.worldMap.WorldMapFeature;
import zombie.worldMap.WorldMapGeometry;
import zombie.worldMap.WorldMapPoints;

class VectorPagesRulesTest {
    /**
     * One VectorPages per test instance, so its cached traversal carries over only between page
     * calls in one test.
     */
    private final VectorPages pages = new VectorPages();
    /**
     * Counts how often the supplier passed to pages.page is run, that is how many traversals were
     * begun.
     */
    private int starts;

    /** Starts a traversal of primitives numbered 0 until count, counting the starts. */
    private VectorPages.Traversal numbered(int count, boolean truncated) {
        // Counted when the traversal is created, not when it is read.
        starts++;
        return new VectorPages.Traversal() {
            int next;

            @Override
            public VectorPrimitive next() {
                // Null ends the traversal, as drain expects.
                return next < count ? primitive(next++) : null;
            }

            @Override
            public boolean truncated() {
                // The flag is fixed for the whole traversal, whatever has been read.
                return truncated;
            }
        };
    }

    private static VectorPrimitive primitive(int number) {
        // Both points take the number as x so numbers() can recover the order.
        return new VectorPrimitive("line", "fallback", List.of(new Point(number, 0), new Point(number, 1)));
    }

    private VectorCellPage page(int generation, int cursor, int limit, int count, boolean truncated) {
        // Cell 3,4 is fixed; the supplier runs only when pages needs a new traversal.
        return pages.page(generation, 3, 4, cursor, limit, () -> numbered(count, truncated));
    }

    private static List<Integer> numbers(VectorCellPage page) {
        // Casts the x coordinate back to int to get the primitive's number.
        return page.primitives().stream().map(primitive -> (int) primitive.points().getFirst().x()).toList();
    }

    @Test
    void pagesFollowNextCursorOverOneTraversal() {
        // With 5 primitives and limit 2 the cursors go 0, 2, 4, giving [0,1], [2,3] and [4], and
        // the last page has no next cursor.
        VectorCellPage first = page(1, 0, 2, 5, false);
        assertEquals(List.of(0, 1), numbers(first));
        assertEquals(2, first.nextCursor());
        VectorCellPage second = page(1, 2, 2, 5, false);
        assertEquals(List.of(2, 3), numbers(second));
        assertEquals(4, second.nextCursor());
        VectorCellPage last = page(1, 4, 2, 5, false);
        assertEquals(List.of(4), numbers(last));
        assertNull(last.nextCursor());
        assertFalse(last.sourceTruncated());
        // The three pages were all served from one traversal.
        assertEquals(1, starts);
        // An exactly full last page has no next cursor either.
        assertNull(pages.page(1, 5, 5, 0, 2, () -> numbered(2, false)).nextCursor());
    }

    @Test
    void cursorBehindTheWindowRestartsTheTraversal() {
        page(1, 0, 2, 6, false);
        page(1, 2, 2, 6, false);
        // Going back to cursor 0 after reading up to 4 needs a new traversal, so starts rises to
        // 2.
        VectorCellPage again = page(1, 0, 2, 6, false);
        assertEquals(List.of(0, 1), numbers(again));
        assertEquals(2, starts);
        // A cursor ahead of the window skips forward on the same traversal.
        assertEquals(List.of(5), numbers(page(1, 5, 2, 6, false)));
        assertEquals(2, starts);
    }

    /**
     * Going to generation 2 starts a new traversal even though cursor 2 follows on from the last
     * page; the first two primitives are skipped to return [2,3].
     */
    @Test
    void newGenerationDropsTheCache() {
        page(1, 0, 2, 6, false);
        VectorCellPage next = page(2, 2, 2, 6, false);
        assertEquals(2, starts);
        assertEquals(2, next.generation());
        assertEquals(List.of(2, 3), numbers(next));
    }

    @Test
    void sourceTruncatedOnlyOnTheLastPage() {
        VectorCellPage first = page(1, 0, 2, 3, true);
        // The traversal is truncated, but the first page leaves the flag false because more pages
        // follow.
        assertFalse(first.sourceTruncated());
        VectorCellPage last = page(1, 2, 2, 3, true);
        assertEquals(List.of(2), numbers(last));
        assertNull(last.nextCursor());
        assertTrue(last.sourceTruncated());
    }

    private static WorldMapCell cell(WorldMapFeature... features) {
        WorldMapCell cell = new WorldMapCell();
        cell.features.addAll(List.of(features));
        return cell;
    }

    private static WorldMapFeature feature(WorldMapGeometry.Type type, WorldMapPoints... rings) {
        // The highway primary tag comes out as the road-primary style in line().
        return new WorldMapFeature(Map.of("highway", "primary"), new WorldMapGeometry(type, List.of(rings)));
    }

    private static List<VectorPrimitive> drain(VectorPages.Traversal traversal) {
        List<VectorPrimitive> out = new ArrayList<>();
        for (VectorPrimitive primitive; (primitive = traversal.next()) != null; )
            out.add(primitive);
        return out;
    }

    private static VectorPrimitive line(double x1, double y1, double x2, double y2) {
        return new VectorPrimitive("line", "road-primary", List.of(new Point(x1, y1), new Point(x2, y2)));
    }

    @Test
    void higherPriorityClipsCutLinesOfTheirOwnSourceOnly() {
        // Cell 1,0 starts at world x 256; the clip covers world x 356..406.
        Iterator<PzDashboardSource.CellInput> sources = List.of(
                new PzDashboardSource.CellInput(cell(feature(WorldMapGeometry.Type.LineString, new WorldMapPoints(0, 100, 256, 100))),
                        List.of(new LineClipper.Rectangle(356, 0, 406, 300))),
                new PzDashboardSource.CellInput(cell(feature(WorldMapGeometry.Type.LineString, new WorldMapPoints(0, 50, 256, 50))),
                        List.of())).iterator();
        PzDashboardSource.CellTraversal traversal = new PzDashboardSource.CellTraversal(1, 0, sources,
                (geometry, clips, x, y) -> fail("no polygon here"));
        assertEquals(List.of(line(256, 100, 356, 100), line(406, 100, 512, 100), line(256, 50, 512, 50)), drain(traversal));
        assertFalse(traversal.truncated());
    }

    private static WorldMapPoints ring(int points) {
        // Two floats for each point; x wraps every 256 points and y grows by 1/256 each time, so
        // every point stays inside the cell.
        float[] xy = new float[points * 2];
        for (int i = 0; i < points; i++) {
            xy[i * 2] = i % 256;
            xy[i * 2 + 1] = i / 256f;
        }
        return new WorldMapPoints(xy);
    }

    @Test
    void polygonOverThePointCapTruncatesTheCell() {
        List<List<Point>> triangle = List.of(List.of(new Point(0, 0), new Point(1, 0), new Point(0, 1)));
        List<WorldMapGeometry> triangulated = new ArrayList<>();
        // The first polygon has 10000 points. The second has 5000 + 5001 = 10001 over its two
        // rings and is cut off, and the line after it is dropped too, so only one primitive comes
        // out and the cell is marked truncated.
        PzDashboardSource.CellTraversal traversal = new PzDashboardSource.CellTraversal(0, 0, List.of(
                new PzDashboardSource.CellInput(cell(
                        feature(WorldMapGeometry.Type.Polygon, ring(10_000)),
                        feature(WorldMapGeometry.Type.Polygon, ring(5_000), ring(5_001)),
                        feature(WorldMapGeometry.Type.LineString, new WorldMapPoints(0, 0, 10, 10))), List.of())).iterator(),
                (geometry, clips, x, y) -> {
                    triangulated.add(geometry);
                    return triangle;
                });
        // The triangles the triangulator returns become the points of one polygon primitive with
        // the feature's style.
        assertEquals(List.of(new VectorPrimitive("polygon", "road-primary", triangle.getFirst())), drain(traversal));
        assertTrue(traversal.truncated());
        // The triangulator ran only once, on the geometry whose first ring has 10000 points, so
        // the over-cap polygon was never triangulated.
        assertEquals(1, triangulated.size());
        assertEquals(10_000, triangulated.getFirst().points.getFirst().numPoints());
    }
}
