// Stand-in for the game's recipe output line.
package zombie.scripting.entity.components.crafting;

import java.util.ArrayList;
import java.util.List;

import zombie.entity.components.fluids.Fluid;
import zombie.entity.components.resources.Energy;
import zombie.entity.components.resources.ResourceType;
import zombie.scripting.objects.Item;

public final class OutputScript {
    public final ResourceType resourceType;
    public final List<Item> possibleResultItems = new ArrayList<>();
    public final List<Fluid> possibleResultFluids = new ArrayList<>();
    public final List<Energy> possibleResultEnergies = new ArrayList<>();
    public float amount;
    public float maxAmount;
    public float chance = 1;

    public OutputScript(ResourceType resourceType, float amount) {
        this.resourceType = resourceType;
        this.amount = amount;
        maxAmount = amount;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public List<Item> getPossibleResultItems() {
        return possibleResultItems;
    }

    public List<Fluid> getPossibleResultFluids() {
        return possibleResultFluids;
    }

    public List<Energy> getPossibleResultEnergies() {
        return possibleResultEnergies;
    }

    public float getAmount() {
        return amount;
    }

    public float getMaxAmount() {
        return maxAmount;
    }

    public float getChance() {
        return chance;
    }
}
