// Stand-in for the game's inventory item: plain state that the host sets. Each new item gets the
// next instance id.
package zombie.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import zombie.characters.IsoPlayer;
import zombie.entity.components.fluids.FluidContainer;
import zombie.inventory.types.Clothing;
import zombie.scripting.ScriptManager;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.ItemTag;

public class InventoryItem {
    private static int nextId = 1;

    public final String module;
    public final String type;
    public final int id = nextId++;
    public String displayName;
    public int count = 1;
    public int currentUses;
    public double weight;
    public int condition = 10;
    public int conditionMax = 10;
    public boolean favorite;
    public int mechanicType;
    public final Set<ItemTag> tags = EnumSet.noneOf(ItemTag.class);
    public boolean humanCorpse;
    public boolean broken;
    public String bodyLocation;
    public String canBeEquipped;
    public String openingRecipe;
    public FluidContainer fluidContainer;
    public boolean sealed;
    public boolean twoHandWeapon;
    public ArrayList<String> requireInHandOrInventory;
    ItemContainer container;

    public InventoryItem(String fullType, String displayName) {
        int dot = fullType.indexOf('.');
        this.module = fullType.substring(0, dot);
        this.type = fullType.substring(dot + 1);
        this.displayName = displayName;
    }

    public String getFullType() {
        return module + "." + type;
    }

    public String getModule() {
        return module;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName(IsoPlayer player) {
        return displayName;
    }

    public int getID() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getCurrentUses() {
        return currentUses;
    }

    public float getCurrentUsesFloat() {
        return currentUses;
    }

    public double getUnequippedWeight() {
        return weight;
    }

    public int getCondition() {
        return condition;
    }

    public int getConditionMax() {
        return conditionMax;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getMechanicType() {
        return mechanicType;
    }

    public boolean hasTag(ItemTag tag) {
        return tags.contains(tag);
    }

    public boolean isHumanCorpse() {
        return humanCorpse;
    }

    public boolean isBroken() {
        return broken;
    }

    public String getBodyLocation() {
        return bodyLocation;
    }

    public String canBeEquipped() {
        return canBeEquipped;
    }

    public boolean IsClothing() {
        return this instanceof Clothing;
    }

    public String getOpeningRecipe() {
        return openingRecipe;
    }

    public Item getScriptItem() {
        return ScriptManager.instance.getSpecificItem(getFullType());
    }

    public FluidContainer getFluidContainer() {
        return fluidContainer;
    }

    public boolean isSealed() {
        return sealed;
    }

    public boolean isTwoHandWeapon() {
        return twoHandWeapon;
    }

    public ItemContainer getContainer() {
        return container;
    }

    public ArrayList<String> getRequireInHandOrInventory() {
        return requireInHandOrInventory;
    }
}
