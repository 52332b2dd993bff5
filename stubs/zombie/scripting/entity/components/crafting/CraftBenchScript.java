// Stand-in for the game's craft bench script: the recipes a bench offers.
package zombie.scripting.entity.components.crafting;

import java.util.ArrayList;
import java.util.List;

import zombie.entity.ComponentType;
import zombie.scripting.entity.ComponentScript;

public final class CraftBenchScript extends ComponentScript {
    public final List<CraftRecipe> recipes = new ArrayList<>();

    public CraftBenchScript() {
        super(ComponentType.CraftBench);
    }

    public List<CraftRecipe> getRecipes() {
        return recipes;
    }
}
