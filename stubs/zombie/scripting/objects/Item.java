// Stand-in for the game's item script: full name, display name and icon.
package zombie.scripting.objects;

import zombie.core.textures.Texture;

public final class Item {
    public final String module;
    public final String name;
    public String displayName;
    public boolean cantEat;
    public Texture icon;

    public Item(String fullName, String displayName, Texture icon) {
        int dot = fullName.indexOf('.');
        module = fullName.substring(0, dot);
        name = fullName.substring(dot + 1);
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getFullName() {
        return module + "." + name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isCantEat() {
        return cantEat;
    }

    public Texture getIcon() {
        return icon;
    }
}
