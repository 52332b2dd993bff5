// Stand-in for the game's craft modes.
package zombie.entity.components.crafting;

public enum CraftMode {
    Handcraft, Automation
}
