// Stand-in for the game's fluid slot.
package zombie.entity.components.resources;

import zombie.entity.components.fluids.FluidContainer;

public final class ResourceFluid extends Resource {
    public final FluidContainer container;

    public ResourceFluid(FluidContainer container) {
        this.container = container;
    }

    @Override
    public ResourceType getType() {
        return ResourceType.Fluid;
    }

    public float getFluidAmount() {
        return container.getAmount();
    }

    public float getFluidCapacity() {
        return container.getCapacity();
    }

    public FluidContainer getFluidContainer() {
        return container;
    }
}
