/*
 * Removes the parts of line segments that fall inside axis-aligned rectangles. Each rectangle is
 * applied in turn to every piece left by the one before. For each segment, the Liang-Barsky method
 * narrows the interval [0, 1] of the line parameter against the four edges. What remains is the
 * stretch inside the rectangle, and the pieces before and after it are kept.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.List;

final class LineClipper {
    record Rectangle(double minX, double minY, double maxX, double maxY) {
    }

    record Segment(ProjectPalModels.Point start, ProjectPalModels.Point end) {
    }

    private LineClipper() {
    }

    /**
     * Stops early once nothing is left. With no rectangles, the copied input is returned
     * unchanged.
     */
    static List<Segment> subtract(List<Segment> input, List<Rectangle> rectangles) {
        List<Segment> current = List.copyOf(input);
        for (Rectangle rectangle : rectangles) {
            List<Segment> next = new ArrayList<>();
            for (Segment segment : current) {
                subtractOne(segment, rectangle, next);
            }
            current = next;
            if (current.isEmpty()) {
                break;
            }
        }
        return current;
    }

    // Liang-Barsky clipping: finds the part inside the rectangle and keeps the pieces before and after it.
    private static void subtractOne(Segment segment, Rectangle rectangle, List<Segment> output) {
        double x0 = segment.start().x();
        double y0 = segment.start().y();
        double dx = segment.end().x() - x0;
        double dy = segment.end().y() - y0;
        // Holds the entry and exit values of t along the segment; clip narrows them edge by edge.
        double[] range = {0.0, 1.0};
        // Any false result means the segment misses the rectangle, so it is kept whole. A segment
        // that only touches an edge still counts as overlapping.
        if (!clip(-dx, x0 - rectangle.minX(), range)
                || !clip(dx, rectangle.maxX() - x0, range)
                || !clip(-dy, y0 - rectangle.minY(), range)
                || !clip(dy, rectangle.maxY() - y0, range)) {
            output.add(segment);
            return;
        }
        double enter = range[0];
        double exit = range[1];
        // Example: segment (0,0)-(10,0) against x 2..4, y -1..1 gives enter 0.2 and exit 0.4,
        // which leaves (0,0)-(2,0) and (4,0)-(10,0).
        if (enter > 0.0) {
            output.add(new Segment(segment.start(), point(x0, y0, dx, dy, enter)));
        }
        if (exit < 1.0) {
            output.add(new Segment(point(x0, y0, dx, dy, exit), segment.end()));
        }
    }

    /**
     * A p of zero means the segment is parallel to this edge, and it is inside only when q is
     * non-negative. A negative p is an entering edge that raises the lower bound, and a positive p
     * is a leaving edge that lowers the upper bound. The result is false once the bounds cross.
     */
    private static boolean clip(double p, double q, double[] range) {
        if (p == 0.0) {
            return q >= 0.0;
        }
        double ratio = q / p;
        if (p < 0.0) {
            if (ratio > range[1]) {
                return false;
            }
            if (ratio > range[0]) {
                range[0] = ratio;
            }
        } else {
            if (ratio < range[0]) {
                return false;
            }
            if (ratio < range[1]) {
                range[1] = ratio;
            }
        }
        return true;
    }

    private static ProjectPalModels.Point point(double x, double y, double dx, double dy, double t) {
        return new ProjectPalModels.Point(x + dx * t, y + dy * t);
    }
}
