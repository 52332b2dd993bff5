// Stand-in for the game's map square: its position and the objects on it. The stand-in has no
// walls, so any square on the same floor can be reached.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;

public final class IsoGridSquare {
    private final IsoCell cell;
    private final int x;
    private final int y;
    private final int z;
    private final List<IsoObject> objects = new ArrayList<>();

    IsoGridSquare(IsoCell cell, int x, int y, int z) {
        this.cell = cell;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public IsoCell getCell() {
        return cell;
    }

    public List<IsoObject> getObjects() {
        return objects;
    }

    public IsoObject add(IsoObject object) {
        objects.add(object);
        object.square = this;
        return object;
    }

    /** Distance from the player to this square's centre. */
    public float DistToProper(IsoPlayer player) {
        return (float) Math.hypot(x + 0.5 - player.getX(), y + 0.5 - player.getY());
    }

    public boolean canReachTo(IsoGridSquare other) {
        return other.z == z;
    }
}
