// Stand-in for the game's craft helpers.
package zombie.entity.components.crafting;

import java.util.ArrayList;
import java.util.List;

import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.resources.Resource;
import zombie.entity.components.resources.ResourceItem;
import zombie.inventory.InventoryItem;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftUtil {
    private CraftUtil() {
    }

    /** The first recipe whose inputs the items stored in the input slots satisfy. */
    public static CraftRecipe getPossibleRecipe(CraftRecipeData data, List<CraftRecipe> recipes,
            List<Resource> inputs, List<Resource> outputs) {
        ArrayList<InventoryItem> stored = new ArrayList<>();
        for (Resource input : inputs) {
            if (input instanceof ResourceItem items)
                stored.addAll(items.getStoredItems());
        }
        for (CraftRecipe recipe : recipes) {
            if (recipe.craftCount(stored, data.character) > 0)
                return recipe;
        }
        return null;
    }
}
