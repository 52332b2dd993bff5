// Stand-in for the game's body damage state: overall health and the parts.
package zombie.characters.BodyDamage;

import java.util.EnumMap;
import java.util.Map;

public final class Body {
    public float overallBodyHealth = 100;
    public final Map<BodyPartType, BodyPart> parts = new EnumMap<>(BodyPartType.class);

    public float getOverallBodyHealth() {
        return overallBodyHealth;
    }

    public BodyPart getBodyPart(BodyPartType type) {
        return parts.computeIfAbsent(type, ignored -> new BodyPart());
    }
}
