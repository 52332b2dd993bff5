// Stand-in for the game's item container: items up to a weight capacity, optionally inside an
// item (a bag).
package zombie.inventory;

import java.util.ArrayList;
import java.util.Collection;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.InventoryContainer;

public final class ItemContainer {
    public final String type;
    public float capacity;
    public final InventoryItem containingItem;
    private final ArrayList<InventoryItem> items = new ArrayList<>();

    public ItemContainer(String type, float capacity, InventoryItem containingItem) {
        this.type = type;
        this.capacity = capacity;
        this.containingItem = containingItem;
    }

    public ArrayList<InventoryItem> getItems() {
        return items;
    }

    /** Puts the item here, taking it out of the container that held it. */
    public <T extends InventoryItem> T add(T item) {
        if (item.container != null)
            item.container.items.remove(item);
        items.add(item);
        item.container = this;
        return item;
    }

    public double getContentsWeight() {
        double weight = 0;
        for (InventoryItem item : items)
            weight += item.getUnequippedWeight();
        return weight;
    }

    /** True when this container belongs to the item or lies anywhere inside it. */
    public boolean isInside(InventoryItem item) {
        for (InventoryItem owner = containingItem; owner != null;
                owner = owner.container == null ? null : owner.container.containingItem) {
            if (owner == item)
                return true;
        }
        return false;
    }

    public boolean isRemoveItemAllowed(InventoryItem item) {
        return items.contains(item);
    }

    public boolean hasRoomFor(IsoPlayer player, InventoryItem item) {
        return getContentsWeight() + item.getUnequippedWeight() <= capacity;
    }

    /** Items of that full type here and, when nested is set, inside bags held here. */
    public Collection<InventoryItem> getItemsFromFullType(String fullType, boolean nested) {
        ArrayList<InventoryItem> found = new ArrayList<>();
        for (InventoryItem item : items) {
            if (item.getFullType().equals(fullType))
                found.add(item);
            if (nested && item instanceof InventoryContainer bag)
                found.addAll(bag.getInventory().getItemsFromFullType(fullType, true));
        }
        return found;
    }
}
