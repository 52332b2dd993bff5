// Stand-in for the game's recipe run data: the recipe, the character and the items it takes.
package zombie.entity.components.crafting.recipe;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.CraftMode;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftRecipeData {
    public final CraftMode mode;
    public IsoPlayer character;
    public CraftRecipe recipe;
    public final ArrayList<InventoryItem> inputItems = new ArrayList<>();
    public final ArrayList<InventoryItem> putBackItems = new ArrayList<>();

    public CraftRecipeData(CraftMode mode, boolean a, boolean b, boolean c, boolean d) {
        this.mode = mode;
    }

    public static CraftRecipeData Alloc(CraftMode mode, boolean a, boolean b, boolean c, boolean d) {
        return new CraftRecipeData(mode, a, b, c, d);
    }

    public static void Release(CraftRecipeData data) {
        // Nothing is pooled here.
    }

    public void setCharacter(IsoPlayer character) {
        this.character = character;
    }

    public void setRecipe(CraftRecipe recipe) {
        this.recipe = recipe;
    }

    public CraftRecipe getRecipe() {
        return recipe;
    }

    public boolean canPerform(IsoPlayer player, List<?> overrides, ArrayList<InventoryItem> items, boolean all,
            ArrayList<ItemContainer> containers) {
        return recipe != null && recipe.craftCount(items, player) > 0;
    }

    public ArrayList<InventoryItem> getAllInputItems() {
        return inputItems;
    }

    public ArrayList<InventoryItem> getAllPutBackInputItems() {
        return putBackItems;
    }
}
