// Stand-in for the game's profession definitions: the host registers a label per profession.
package zombie.characters.professions;

import java.util.HashMap;
import java.util.Map;

import zombie.characters.CharacterProfession;

public record CharacterProfessionDefinition(String label) {
    public static final Map<CharacterProfession, CharacterProfessionDefinition> definitions = new HashMap<>();

    public static CharacterProfessionDefinition getCharacterProfessionDefinition(CharacterProfession profession) {
        return definitions.get(profession);
    }

    public String getLabel() {
        return label;
    }
}
