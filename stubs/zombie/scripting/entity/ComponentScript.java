// Stand-in for the game's component script: the kind of component it describes.
package zombie.scripting.entity;

import zombie.entity.ComponentType;

public abstract class ComponentScript {
    public final ComponentType type;

    protected ComponentScript(ComponentType type) {
        this.type = type;
    }
}
