// Stand-in for the game's world-map point list: x/y pairs.
package zombie.worldMap;

public final class WorldMapPoints {
    private final float[] xy;

    public WorldMapPoints(float... xy) {
        this.xy = xy;
    }

    public int numPoints() {
        return xy.length / 2;
    }

    public float getX(int index) {
        return xy[index * 2];
    }

    public float getY(int index) {
        return xy[index * 2 + 1];
    }

    /** Shoelace sum; with y growing downwards a positive area runs clockwise on screen. */
    public boolean isClockwise() {
        double area = 0;
        for (int i = 0; i < numPoints(); i++) {
            int next = (i + 1) % numPoints();
            area += getX(i) * getY(next) - getX(next) * getY(i);
        }
        return area > 0;
    }
}
