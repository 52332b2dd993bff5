// Stand-in for the game's meta grid: the world's 256-tile cell bounds and its lot directories.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

public final class IsoMetaGrid {
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public final List<String> lotDirectories = new ArrayList<>();

    public IsoMetaGrid(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public List<String> getLotDirectories() {
        return lotDirectories;
    }

    /** An 8-tile chunk is valid when it lies inside the grid's cells (32 chunks a cell). */
    public boolean isValidChunk(int chunkX, int chunkY) {
        return chunkX >= minX * 32 && chunkX < (maxX + 1) * 32 && chunkY >= minY * 32 && chunkY < (maxY + 1) * 32;
    }
}
