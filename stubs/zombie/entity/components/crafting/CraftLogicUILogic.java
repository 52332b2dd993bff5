// Stand-in for the game's processing panel logic: picks the station's recipe and lists the crafts
// in progress.
package zombie.entity.components.crafting;

import java.util.Iterator;

import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftLogicUILogic {
    public final IsoPlayer player;
    public final IsoObject entity;
    public final CraftLogic craft;

    public CraftLogicUILogic(IsoPlayer player, IsoObject entity, CraftLogic craft) {
        this.player = player;
        this.entity = entity;
        this.craft = craft;
    }

    public void setRecipe(CraftRecipe recipe) {
        craft.currentRecipe = recipe;
    }

    public ItemsInProgress getItemsInProgress() {
        return new ItemsInProgress(craft);
    }

    public record ItemsInProgress(CraftLogic craft) {
        public Cursor iterator() {
            return new Cursor(craft.inProgress.keySet().iterator());
        }
    }

    /** Walks the crafts in progress: advance, then read the key. */
    public static final class Cursor {
        private final Iterator<CraftRecipeData> keys;
        private CraftRecipeData key;

        Cursor(Iterator<CraftRecipeData> keys) {
            this.keys = keys;
        }

        public boolean advance() {
            key = keys.hasNext() ? keys.next() : null;
            return key != null;
        }

        public CraftRecipeData getKey() {
            return key;
        }
    }
}
