// Stand-in for the game's record of the map areas the player has seen: rectangles of tiles.
package zombie.worldMap;

import java.util.ArrayList;
import java.util.List;

public final class WorldMapVisited {
    public static WorldMapVisited instance = new WorldMapVisited();
    private final List<int[]> known = new ArrayList<>();

    public static WorldMapVisited getInstance() {
        if (instance == null)
            throw new IllegalStateException("World map visited data is not loaded");
        return instance;
    }

    public void setKnown(int minX, int minY, int maxX, int maxY) {
        known.add(new int[]{minX, minY, maxX, maxY});
    }

    public boolean isKnown(int x, int y) {
        for (int[] area : known) {
            if (x >= area[0] && y >= area[1] && x <= area[2] && y <= area[3])
                return true;
        }
        return false;
    }
}
