// Stand-in for the game's character descriptor: names and profession.
package zombie.characters;

public final class PlayerDescriptor {
    public String forename = "";
    public String surname = "";
    public CharacterProfession profession = new CharacterProfession("unemployed");

    public String getForename() {
        return forename;
    }

    public String getSurname() {
        return surname;
    }

    public CharacterProfession getCharacterProfession() {
        return profession;
    }
}
