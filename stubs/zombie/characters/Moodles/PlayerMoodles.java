// Stand-in for a character's moodles: the level of each type as the host set it; the text and
// polarity come from the type.
package zombie.characters.Moodles;

import java.util.HashMap;
import java.util.Map;

import zombie.scripting.objects.MoodleType;

public final class PlayerMoodles {
    public final Map<MoodleType, Integer> levels = new HashMap<>();

    public int getMoodleLevel(MoodleType type) {
        return levels.getOrDefault(type, 0);
    }

    /** 1 good, 2 bad, 0 neutral. */
    public int getGoodBadNeutral(MoodleType type) {
        return type.goodBadNeutral;
    }

    public String getMoodleDisplayString(MoodleType type) {
        return type.displayName;
    }

    public String getMoodleDescriptionString(MoodleType type) {
        return type.description;
    }
}
