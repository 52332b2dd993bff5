// Stand-in for the game's processing start modes.
package zombie.entity.components.crafting;

public enum StartMode {
    Manual, Automatic, Passive
}
