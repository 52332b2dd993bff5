// Stand-in for the game's registries: only the moodle types.
package zombie.scripting.objects;

import java.util.List;

public final class Registries {
    public static final MoodleTypeRegistry MOODLE_TYPE = new MoodleTypeRegistry();

    private Registries() {
    }

    public static final class MoodleTypeRegistry {
        public List<MoodleType> values() {
            return List.of(MoodleType.values());
        }
    }
}
