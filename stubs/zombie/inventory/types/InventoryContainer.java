// Stand-in for the game's bag item: an item with an inventory of its own.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;

public class InventoryContainer extends InventoryItem {
    public final ItemContainer inventory;

    public InventoryContainer(String fullType, String displayName, float capacity) {
        super(fullType, displayName);
        inventory = new ItemContainer(type, capacity, this);
    }

    public ItemContainer getInventory() {
        return inventory;
    }
}
