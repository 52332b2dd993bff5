// Stand-in for the game's script registry: the scripts the host loaded.
package zombie.scripting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.scripting.entity.GameEntityScript;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.objects.EvolvedRecipe;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.Recipe;

public final class ScriptManager {
    public static ScriptManager instance = new ScriptManager();
    public final List<GameEntityScript> gameEntities = new ArrayList<>();
    public final List<CraftRecipe> craftRecipes = new ArrayList<>();
    public final List<CraftRecipe> buildableRecipes = new ArrayList<>();
    public final List<Recipe> recipes = new ArrayList<>();
    public final List<EvolvedRecipe> evolvedRecipes = new ArrayList<>();
    public final Map<String, Item> items = new HashMap<>();

    public List<GameEntityScript> getAllGameEntities() {
        return gameEntities;
    }

    public List<CraftRecipe> getAllCraftRecipes() {
        return craftRecipes;
    }

    public List<CraftRecipe> getAllBuildableRecipes() {
        return buildableRecipes;
    }

    public List<Recipe> getAllRecipes() {
        return recipes;
    }

    public List<EvolvedRecipe> getAllEvolvedRecipesList() {
        return evolvedRecipes;
    }

    public Item getSpecificItem(String fullType) {
        return items.get(fullType);
    }

    public Item add(Item item) {
        items.put(item.getFullName(), item);
        return item;
    }
}
