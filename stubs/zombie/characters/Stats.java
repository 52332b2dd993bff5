// Stand-in for the game's character stats, as the host set them.
package zombie.characters;

import java.util.EnumMap;
import java.util.Map;

public final class Stats {
    public final Map<CharacterStat, Float> values = new EnumMap<>(CharacterStat.class);

    public float get(CharacterStat stat) {
        return values.getOrDefault(stat, 0f);
    }
}
