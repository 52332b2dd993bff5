// Stand-in for the game's resource slot of an entity.
package zombie.entity.components.resources;

public abstract class Resource {
    public boolean locked;
    public float progress;

    public boolean isLocked() {
        return locked;
    }

    public abstract ResourceType getType();

    public float getProgress() {
        return progress;
    }
}
