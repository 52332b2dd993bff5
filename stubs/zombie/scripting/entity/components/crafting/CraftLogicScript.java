// Stand-in for the game's processor script: its recipes are those carrying a tag.
package zombie.scripting.entity.components.crafting;

import zombie.entity.ComponentType;
import zombie.scripting.entity.ComponentScript;

public final class CraftLogicScript extends ComponentScript {
    public String recipeTagQuery;

    public CraftLogicScript(String recipeTagQuery) {
        super(ComponentType.CraftLogic);
        this.recipeTagQuery = recipeTagQuery;
    }

    public String getRecipeTagQuery() {
        return recipeTagQuery;
    }
}
