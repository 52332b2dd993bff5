// Stand-in for the game's entity UI settings.
package zombie.scripting.entity.components.ui;

import zombie.entity.ComponentType;
import zombie.scripting.entity.ComponentScript;

public final class UiConfigScript extends ComponentScript {
    public boolean uiEnabled = true;

    public UiConfigScript() {
        super(ComponentType.UiConfig);
    }

    public boolean isUiEnabled() {
        return uiEnabled;
    }
}
