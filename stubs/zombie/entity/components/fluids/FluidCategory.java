// Stand-in for the game's fluid categories.
package zombie.entity.components.fluids;

public enum FluidCategory {
    Beverage, Water, Fuel
}
