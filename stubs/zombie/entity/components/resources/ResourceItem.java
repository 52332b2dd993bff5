// Stand-in for the game's item slot: stored items up to a capacity, of the accepted full types
// (any type when none are listed).
package zombie.entity.components.resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zombie.inventory.InventoryItem;

public final class ResourceItem extends Resource {
    public final List<InventoryItem> storedItems = new ArrayList<>();
    public final Set<String> acceptedTypes = new HashSet<>();
    public int capacity;

    public ResourceItem(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public ResourceType getType() {
        return ResourceType.Item;
    }

    public List<InventoryItem> getStoredItems() {
        return storedItems;
    }

    public int getItemAmount() {
        return storedItems.size();
    }

    public int getItemCapacity() {
        return capacity;
    }

    public boolean isFull() {
        return storedItems.size() >= capacity;
    }

    public boolean acceptsItem(InventoryItem item, boolean ignoreFull) {
        return (acceptedTypes.isEmpty() || acceptedTypes.contains(item.getFullType())) && (ignoreFull || !isFull());
    }

    public int storedSize() {
        return storedItems.size();
    }
}
