// Stand-in for the game's fluid type: a name and its categories.
package zombie.entity.components.fluids;

import java.util.Set;

public record Fluid(String displayName, Set<FluidCategory> categories) {
    public String getDisplayName() {
        return displayName;
    }

    public boolean isCategory(FluidCategory category) {
        return categories.contains(category);
    }
}
