// Stand-in for the game's vehicle: only whether its lighter can light a smoke.
package zombie.vehicles;

import zombie.characters.IsoPlayer;

public final class BaseVehicle {
    public boolean hasLighter;

    public boolean canLightSmoke(IsoPlayer player) {
        return hasLighter;
    }
}
