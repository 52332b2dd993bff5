// Stand-in for the game's world-map cell: its features.
package zombie.worldMap;

import java.util.ArrayList;
import java.util.List;

public final class WorldMapCell {
    public final List<WorldMapFeature> features = new ArrayList<>();
}
