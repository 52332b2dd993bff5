// Stand-in for the game's energy slot.
package zombie.entity.components.resources;

public final class ResourceEnergy extends Resource {
    public Energy energy;
    public float amount;
    public float capacity;

    @Override
    public ResourceType getType() {
        return ResourceType.Energy;
    }

    public float getEnergyAmount() {
        return amount;
    }

    public float getEnergyCapacity() {
        return capacity;
    }

    public Energy getEnergy() {
        return energy;
    }
}
