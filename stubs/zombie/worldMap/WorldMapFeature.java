// Stand-in for the game's world-map feature: tag properties and a geometry.
package zombie.worldMap;

import java.util.Map;

public final class WorldMapFeature {
    public Map<String, String> properties;
    public WorldMapGeometry geometry;

    public WorldMapFeature(Map<String, String> properties, WorldMapGeometry geometry) {
        this.properties = properties;
        this.geometry = geometry;
    }
}
