// Stand-in for the game's map file sets, top priority first: each covers some 300-tile cells.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MapFiles {
    public static final List<MapFiles> current = new ArrayList<>();
    public final String mapDirectoryName;
    public int minCell300X = Integer.MAX_VALUE;
    public int minCell300Y = Integer.MAX_VALUE;
    public int maxCell300X = Integer.MIN_VALUE;
    public int maxCell300Y = Integer.MIN_VALUE;
    private final Set<List<Integer>> cells = new HashSet<>();

    public MapFiles(String mapDirectoryName) {
        this.mapDirectoryName = mapDirectoryName;
    }

    public static List<MapFiles> getCurrentMapFiles() {
        return current;
    }

    public MapFiles addCell300(int x, int y) {
        cells.add(List.of(x, y));
        minCell300X = Math.min(minCell300X, x);
        minCell300Y = Math.min(minCell300Y, y);
        maxCell300X = Math.max(maxCell300X, x);
        maxCell300Y = Math.max(maxCell300Y, y);
        return this;
    }

    public boolean hasCell300(int x, int y) {
        return cells.contains(List.of(x, y));
    }
}
