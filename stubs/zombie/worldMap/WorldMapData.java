// Stand-in for the game's world-map data of one map file: its cells once loaded.
package zombie.worldMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WorldMapData {
    public static final Map<String, WorldMapData> byPath = new HashMap<>();
    public boolean ready;
    public boolean failure;
    public final Map<List<Integer>, WorldMapCell> cells = new HashMap<>();

    public static WorldMapData getOrCreateData(String path) {
        return byPath.computeIfAbsent(path, ignored -> new WorldMapData());
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFailure() {
        return failure;
    }

    public WorldMapCell getCell(int cellX, int cellY) {
        return cells.get(List.of(cellX, cellY));
    }

    public WorldMapCell cell(int cellX, int cellY) {
        return cells.computeIfAbsent(List.of(cellX, cellY), ignored -> new WorldMapCell());
    }
}
