// Stand-in for the game's trait set of a character.
package zombie.characters;

import java.util.ArrayList;
import java.util.List;

public final class CharacterTraits {
    public final List<CharacterTrait> known = new ArrayList<>();

    public Iterable<CharacterTrait> getKnownTraits() {
        return known;
    }
}
