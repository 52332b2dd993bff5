// Stand-in for the game's resource kinds.
package zombie.entity.components.resources;

public enum ResourceType {
    Item, Fluid, Energy, Any
}
