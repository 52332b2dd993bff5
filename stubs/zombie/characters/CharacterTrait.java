// Stand-in for the game's trait id.
package zombie.characters;

public record CharacterTrait(String name) {
    public String getName() {
        return name;
    }
}
