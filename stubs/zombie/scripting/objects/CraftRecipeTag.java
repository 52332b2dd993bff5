// Stand-in for the game's craft recipe tags.
package zombie.scripting.objects;

public enum CraftRecipeTag {
    RIGHT_CLICK_ONLY, IN_HAND_CRAFT
}
