// Stand-in for the game's clothing item.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class Clothing extends InventoryItem {
    public boolean cosmetic;

    public Clothing(String fullType, String displayName) {
        super(fullType, displayName);
    }

    public boolean isCosmetic() {
        return cosmetic;
    }
}
