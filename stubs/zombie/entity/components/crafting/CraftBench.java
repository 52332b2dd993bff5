// Stand-in for the game's craft bench component: the recipes it offers.
package zombie.entity.components.crafting;

import java.util.ArrayList;
import java.util.List;

import zombie.entity.Component;
import zombie.entity.ComponentType;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftBench extends Component {
    public boolean valid = true;
    public final List<CraftRecipe> recipes = new ArrayList<>();

    @Override
    public ComponentType getComponentType() {
        return ComponentType.CraftBench;
    }

    public boolean isValid() {
        return valid;
    }

    public List<CraftRecipe> getRecipes() {
        return recipes;
    }
}
