// Stand-in for the game's moodle: only its level scale, lowest first.
package zombie.characters.Moodles;

public final class Moodle {
    public enum MoodleLevel {
        NoneMoodleLevel, LowMoodleLevel, ModerateMoodleLevel, HighMoodleLevel, MaxMoodleLevel
    }
}
