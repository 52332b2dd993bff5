// Stand-in for the game's body part state, as the host set it.
package zombie.characters.BodyDamage;

public final class BodyPart {
    public boolean deepWounded;
    public float fractureTime;
    public float splintFactor;

    public boolean isDeepWounded() {
        return deepWounded;
    }

    public float getFractureTime() {
        return fractureTime;
    }

    public float getSplintFactor() {
        return splintFactor;
    }
}
