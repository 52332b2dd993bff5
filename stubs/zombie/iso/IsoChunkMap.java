// Stand-in for the game's chunk map: the tile bounds loaded around one player (max exclusive).
package zombie.iso;

public final class IsoChunkMap {
    public boolean ignore;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public IsoChunkMap(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int getWorldXMinTiles() {
        return minX;
    }

    public int getWorldYMinTiles() {
        return minY;
    }

    public int getWorldXMaxTiles() {
        return maxX;
    }

    public int getWorldYMaxTiles() {
        return maxY;
    }
}
