// Stand-in for the game's trait definitions: the host registers a label per trait.
package zombie.characters.traits;

import java.util.HashMap;
import java.util.Map;

import zombie.characters.CharacterTrait;

public record CharacterTraitDefinition(String label) {
    public static final Map<CharacterTrait, CharacterTraitDefinition> definitions = new HashMap<>();

    public static CharacterTraitDefinition getCharacterTraitDefinition(CharacterTrait trait) {
        return definitions.get(trait);
    }

    public String getLabel() {
        return label;
    }
}
