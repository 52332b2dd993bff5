// Stand-in for the game's weapon item.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class HandWeapon extends InventoryItem {
    public HandWeapon(String fullType, String displayName) {
        super(fullType, displayName);
    }
}
