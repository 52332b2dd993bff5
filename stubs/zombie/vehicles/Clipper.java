// Stand-in for the game's native polygon clipper: each outer ring becomes one polygon,
// triangulated as a fan; holes and clip rectangles pass through unapplied.
package zombie.vehicles;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Clipper {
    private final List<float[]> rings = new ArrayList<>();

    public void clear() {
        rings.clear();
    }

    /** Reads numPoints x/y float pairs from the start of the buffer. */
    public void addPath(int numPoints, ByteBuffer points, boolean hole) {
        if (hole)
            return;
        float[] ring = new float[numPoints * 2];
        for (int i = 0; i < ring.length; i++)
            ring[i] = points.getFloat(i * Float.BYTES);
        rings.add(ring);
    }

    public void clipAABB(float minX, float minY, float maxX, float maxY) {
    }

    public int generatePolygons(double delta) {
        return rings.size();
    }

    /**
     * Writes from position 0: an unsigned short vertex count, the x/y float pairs, then the fan's
     * unsigned short indices. Returns the index count.
     */
    public int triangulate2(int polygon, ByteBuffer out) {
        float[] ring = rings.get(polygon);
        int vertices = ring.length / 2;
        out.putShort(0, (short) vertices);
        for (int i = 0; i < ring.length; i++)
            out.putFloat(2 + i * Float.BYTES, ring[i]);
        int at = 2 + ring.length * Float.BYTES;
        for (int k = 1; k + 1 < vertices; k++) {
            out.putShort(at, (short) 0);
            out.putShort(at + 2, (short) k);
            out.putShort(at + 4, (short) (k + 1));
            at += 6;
        }
        return Math.max(0, vertices - 2) * 3;
    }
}
