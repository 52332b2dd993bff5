// Stand-in for the game's entity script: a name and its component scripts.
package zombie.scripting.entity;

import java.util.ArrayList;
import java.util.List;

import zombie.entity.ComponentType;

public final class GameEntityScript {
    public final String name;
    public String displayNameDebug;
    public boolean enabled = true;
    public boolean debugOnly;
    public final List<ComponentScript> components = new ArrayList<>();

    public GameEntityScript(String name, String displayNameDebug) {
        this.name = name;
        this.displayNameDebug = displayNameDebug;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDebugOnly() {
        return debugOnly;
    }

    public ComponentScript getComponentScriptFor(ComponentType type) {
        for (ComponentScript component : components) {
            if (component.type == type)
                return component;
        }
        return null;
    }

    public List<ComponentScript> getComponentScripts() {
        return components;
    }

    public String getDisplayNameDebug() {
        return displayNameDebug;
    }

    public String getName() {
        return name;
    }
}
