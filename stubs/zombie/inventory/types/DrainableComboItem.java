// Stand-in for the game's item that is used up a little at a time.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class DrainableComboItem extends InventoryItem {
    public DrainableComboItem(String fullType, String displayName) {
        super(fullType, displayName);
    }
}
