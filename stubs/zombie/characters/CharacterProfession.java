// Stand-in for the game's profession id.
package zombie.characters;

public record CharacterProfession(String name) {
    public String getName() {
        return name;
    }
}
