// Stand-in for the game's recipe input line.
package zombie.scripting.entity.components.crafting;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.entity.components.resources.Energy;
import zombie.entity.components.resources.ResourceType;
import zombie.inventory.InventoryItem;
import zombie.scripting.objects.Item;

public final class InputScript {
    public final ResourceType resourceType;
    public boolean acceptsAnyItem;
    public final List<Item> possibleInputItems = new ArrayList<>();
    public String fluidFilterDisplayName = "";
    public boolean acceptsAnyEnergy;
    public final List<Energy> possibleInputEnergies = new ArrayList<>();
    /** Items this line uses only a part of. */
    public final List<Item> partialItems = new ArrayList<>();
    public float amount;
    public float maxAmount;
    public boolean keep;

    public InputScript(ResourceType resourceType, float amount) {
        this.resourceType = resourceType;
        this.amount = amount;
        maxAmount = amount;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public boolean isAcceptsAnyItem() {
        return acceptsAnyItem;
    }

    public List<Item> getPossibleInputItems() {
        return possibleInputItems;
    }

    public String getInputFluidFilterDisplayName() {
        return fluidFilterDisplayName;
    }

    public boolean isAcceptsAnyEnergy() {
        return acceptsAnyEnergy;
    }

    public List<Energy> getPossibleInputEnergies() {
        return possibleInputEnergies;
    }

    public boolean isUsesPartialItem(Item item) {
        return partialItems.contains(item);
    }

    public float getAmount() {
        return amount;
    }

    public float getMaxAmount() {
        return maxAmount;
    }

    public boolean isKeep() {
        return keep;
    }

    public boolean canUseItem(InventoryItem item, IsoPlayer player) {
        return resourceType == ResourceType.Item && (acceptsAnyItem
                || possibleInputItems.stream().anyMatch(possible -> possible.getFullName().equals(item.getFullType())));
    }
}
