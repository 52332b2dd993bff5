// Stand-in for the game's entity component.
package zombie.entity;

public abstract class Component {
    public abstract ComponentType getComponentType();
}
