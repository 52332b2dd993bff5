// Stand-in for the game's entity component kinds.
package zombie.entity;

public enum ComponentType {
    UiConfig, CraftBench, CraftLogic
}
