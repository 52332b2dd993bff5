// Stand-in for the game's food item.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class Food extends InventoryItem {
    public float hungerChange;
    public String customMenuOption;

    public Food(String fullType, String displayName) {
        super(fullType, displayName);
    }

    public float getHungerChange() {
        return hungerChange;
    }

    public String getCustomMenuOption() {
        return customMenuOption;
    }
}
