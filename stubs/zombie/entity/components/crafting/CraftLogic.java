// Stand-in for the game's processing component: input and output slots, its recipes and the
// crafts in progress, each with its progress from 0 to 1.
package zombie.entity.components.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zombie.entity.Component;
import zombie.entity.ComponentType;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.resources.Resource;
import zombie.entity.components.resources.ResourceItem;
import zombie.scripting.entity.components.crafting.CraftRecipe;

public final class CraftLogic extends Component {
    public boolean valid = true;
    public String actionAnimOverride;
    public final List<Resource> inputResources = new ArrayList<>();
    public final List<Resource> outputResources = new ArrayList<>();
    public final List<CraftRecipe> recipes = new ArrayList<>();
    public final Map<CraftRecipeData, Float> inProgress = new LinkedHashMap<>();
    public StartMode startMode = StartMode.Manual;
    public boolean startRequested;
    public CraftRecipe currentRecipe;

    @Override
    public ComponentType getComponentType() {
        return ComponentType.CraftLogic;
    }

    public boolean isValid() {
        return valid;
    }

    public int getActiveCraftCount() {
        return inProgress.size();
    }

    public boolean isRunning() {
        return !inProgress.isEmpty();
    }

    public String getActionAnimOverride() {
        return actionAnimOverride;
    }

    public List<Resource> getInputResources() {
        return inputResources;
    }

    public List<Resource> getOutputResources() {
        return outputResources;
    }

    public List<CraftRecipe> getRecipes() {
        return recipes;
    }

    public StartMode getStartMode() {
        return startMode;
    }

    public boolean isStartRequested() {
        return startRequested;
    }

    /** Item places left in the item output slots. */
    public int getFreeOutputSlotCount() {
        int free = 0;
        for (Resource resource : outputResources) {
            if (resource instanceof ResourceItem items)
                free += items.getItemCapacity() - items.getItemAmount();
        }
        return free;
    }

    public CraftRecipe getCurrentRecipe() {
        return currentRecipe;
    }

    public float getProgress(CraftRecipeData data) {
        return inProgress.getOrDefault(data, 0f);
    }
}
