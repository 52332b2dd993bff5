// Stand-in for the game's body part ids.
package zombie.characters.BodyDamage;

public enum BodyPartType {
    Hand_L, Hand_R, Head, Torso
}
