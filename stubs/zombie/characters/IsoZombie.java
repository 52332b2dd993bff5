// Stand-in for the game's zombie: position and whether it is dead.
package zombie.characters;

public final class IsoZombie {
    public float x;
    public float y;
    public float z;
    public boolean dead;

    public IsoZombie(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public boolean isDead() {
        return dead;
    }
}
