// Stand-in for the game's world-map geometry: rings of points in cell-local units and their
// bounds.
package zombie.worldMap;

import java.util.List;

public final class WorldMapGeometry {
    public enum Type {
        LineString, Polygon
    }

    public final Type type;
    public final List<WorldMapPoints> points;
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE;
    public float maxY = -Float.MAX_VALUE;

    public WorldMapGeometry(Type type, List<WorldMapPoints> points) {
        this.type = type;
        this.points = points;
        for (WorldMapPoints ring : points) {
            for (int i = 0; i < ring.numPoints(); i++) {
                minX = Math.min(minX, ring.getX(i));
                minY = Math.min(minY, ring.getY(i));
                maxX = Math.max(maxX, ring.getX(i));
                maxY = Math.max(maxY, ring.getY(i));
            }
        }
    }
}
