// Stand-in for the game's moodle types: polarity (1 good, 2 bad, 0 neutral) and text.
package zombie.scripting.objects;

public enum MoodleType {
    FOOD_EATEN(1, "Well Fed", "Has eaten recently."),
    HUNGRY(2, "Hungry", "Needs food."),
    THIRSTY(2, "Thirsty", "Needs a drink."),
    TIRED(2, "Tired", "Needs sleep."),
    PANIC(2, "Panic", "Frightened."),
    BORED(0, "Bored", "Wants something to do.");

    public final int goodBadNeutral;
    public final String displayName;
    public final String description;

    MoodleType(int goodBadNeutral, String displayName, String description) {
        this.goodBadNeutral = goodBadNeutral;
        this.displayName = displayName;
        this.description = description;
    }
}
