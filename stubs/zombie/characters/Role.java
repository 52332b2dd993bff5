// Stand-in for the game's staff role: a name and the capabilities it grants.
package zombie.characters;

import java.util.Set;

public record Role(String name, Set<Capability> capabilities) {
    public boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }
}
