// Stand-in for the game's item tags; START_FIRE marks what gives an open flame.
package zombie.scripting.objects;

public enum ItemTag {
    SHOW_CONDITION, WEARABLE, CONSUMABLE, SMOKABLE, START_FIRE
}
