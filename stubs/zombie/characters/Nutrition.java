// Stand-in for the game's nutrition state: only the body weight.
package zombie.characters;

public final class Nutrition {
    public double weight = 80;

    public double getWeight() {
        return weight;
    }
}
