// Stand-in for the game's handcraft logic: matches a recipe's inputs against the items of the
// given containers.
package zombie.entity.components.crafting.recipe;

import java.util.ArrayList;

import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.CraftBench;
import zombie.entity.components.crafting.CraftMode;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.entity.components.crafting.InputScript;

public final class HandcraftLogic {
    public final IsoPlayer player;
    public final CraftBench bench;
    public final IsoObject surface;
    public ArrayList<ItemContainer> containers = new ArrayList<>();
    public boolean manualSelectInputs;
    public boolean usingRecipeAtHandBenefit;
    public InventoryItem recipeAtHandItem;
    private final CraftRecipeData data = new CraftRecipeData(CraftMode.Handcraft, false, true, false, true);

    public HandcraftLogic(IsoPlayer player, CraftBench bench, IsoObject surface) {
        this.player = player;
        this.bench = bench;
        this.surface = surface;
        data.setCharacter(player);
    }

    public void setContainers(ArrayList<ItemContainer> containers) {
        this.containers = containers;
    }

    public void setManualSelectInputs(boolean manualSelectInputs) {
        this.manualSelectInputs = manualSelectInputs;
    }

    /** Selects, for each input, the first items that it can use. */
    public void setRecipe(CraftRecipe recipe) {
        data.setRecipe(recipe);
        data.inputItems.clear();
        data.putBackItems.clear();
        for (InputScript input : recipe.getInputs()) {
            int needed = (int) Math.ceil(input.getAmount());
            for (InventoryItem item : items()) {
                if (needed == 0)
                    break;
                if (!data.inputItems.contains(item) && input.canUseItem(item, player)) {
                    data.inputItems.add(item);
                    if (input.isKeep())
                        data.putBackItems.add(item);
                    needed--;
                }
            }
        }
    }

    public boolean canPerformCurrentRecipe() {
        return getPossibleCraftCount(false) > 0;
    }

    public int getPossibleCraftCount(boolean ignored) {
        return data.recipe == null ? 0 : data.recipe.craftCount(items(), player);
    }

    public int getInputUses(InputScript input) {
        return (int) data.inputItems.stream().filter(item -> input.canUseItem(item, player)).count();
    }

    public boolean isInputSatisfied(InputScript input) {
        return getInputUses(input) >= input.getAmount();
    }

    /** A surface recipe needs a surface to work on. */
    public boolean isCharacterInRangeOfWorkbench() {
        return surface != null;
    }

    public void updateManualInputAllowedItemTypes() {
        // Inputs are picked in setRecipe; nothing to refresh.
    }

    public CraftBench getCraftBench() {
        return bench;
    }

    public IsoObject getIsoObject() {
        return surface;
    }

    public CraftRecipe getRecipe() {
        return data.recipe;
    }

    public CraftRecipeData getRecipeData() {
        return data;
    }

    public boolean isUsingRecipeAtHandBenefit() {
        return usingRecipeAtHandBenefit;
    }

    public InventoryItem getUsingRecipeAtHandItem() {
        return recipeAtHandItem;
    }

    private ArrayList<InventoryItem> items() {
        return CraftRecipeManager.getAllItemsFromContainers(containers, new ArrayList<>());
    }
}
