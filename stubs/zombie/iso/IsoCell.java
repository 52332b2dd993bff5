// Stand-in for the game's loaded cell: the squares that exist, the zombies, and a chunk map per
// local player.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.characters.IsoZombie;

public final class IsoCell {
    public final Map<List<Integer>, IsoGridSquare> squares = new HashMap<>();
    public final List<IsoZombie> zombies = new ArrayList<>();
    public final IsoChunkMap[] chunkMaps = new IsoChunkMap[4];
    public int minZ;
    public int maxZ = 7;

    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(List.of(x, y, z));
    }

    /** The square at x, y, z, made when missing. */
    public IsoGridSquare square(int x, int y, int z) {
        return squares.computeIfAbsent(List.of(x, y, z), key -> new IsoGridSquare(this, x, y, z));
    }

    public List<IsoZombie> getZombieList() {
        return zombies;
    }

    public IsoChunkMap getChunkMap(int playerIndex) {
        return chunkMaps[playerIndex];
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxZ() {
        return maxZ;
    }
}
