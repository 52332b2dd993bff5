// Stand-in for the game's energy type.
package zombie.entity.components.resources;

public record Energy(String displayName) {
    public String getDisplayName() {
        return displayName;
    }
}
