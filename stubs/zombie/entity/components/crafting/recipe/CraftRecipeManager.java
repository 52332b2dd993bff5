// Stand-in for the game's recipe queries.
package zombie.entity.components.crafting.recipe;

import java.util.ArrayList;

import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftRecipeManager {
    private CraftRecipeManager() {
    }

    public static ArrayList<InventoryItem> getAllItemsFromContainers(ArrayList<ItemContainer> containers,
            ArrayList<InventoryItem> out) {
        for (ItemContainer container : containers)
            out.addAll(container.getItems());
        return out;
    }

    /** The craft recipes that carry the query's tag. */
    public static Iterable<CraftRecipe> queryRecipes(String tagQuery) {
        return ScriptManager.instance.getAllCraftRecipes().stream()
                .filter(recipe -> recipe.tags.contains(tagQuery)).toList();
    }

    /** A recipe that must be learnt is valid only for a character who knows it. */
    public static boolean isValidRecipeForCharacter(CraftRecipe recipe, IsoPlayer player, Object ignored,
            ArrayList<ItemContainer> containers) {
        return !recipe.needToBeLearn() || player.knownRecipes.contains(recipe.getName());
    }
}
