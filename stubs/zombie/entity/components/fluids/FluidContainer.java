// Stand-in for the game's fluid container: an amount of one primary fluid.
package zombie.entity.components.fluids;

public final class FluidContainer {
    public float amount;
    public float capacity;
    public Fluid primaryFluid;
    public boolean multiTileMoveable;
    public boolean canPlayerEmpty = true;

    public FluidContainer(Fluid primaryFluid, float amount, float capacity) {
        this.primaryFluid = primaryFluid;
        this.amount = amount;
        this.capacity = capacity;
    }

    public boolean isEmpty() {
        return amount <= 0;
    }

    public boolean isMultiTileMoveable() {
        return multiTileMoveable;
    }

    public float getCapacity() {
        return capacity;
    }

    public boolean canPlayerEmpty() {
        return canPlayerEmpty;
    }

    public boolean isWaterSource() {
        return primaryFluid != null && primaryFluid.isCategory(FluidCategory.Water);
    }

    public float getAmount() {
        return amount;
    }

    public Fluid getPrimaryFluid() {
        return amount > 0 ? primaryFluid : null;
    }
}
