// Stand-in for the game's world object: its entity script, its components and who is using it.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.entity.Component;
import zombie.entity.ComponentType;
import zombie.scripting.entity.GameEntityScript;

public final class IsoObject {
    public IsoGridSquare square;
    public GameEntityScript entityScript;
    public final List<Component> components = new ArrayList<>();
    public String sprite;
    public int entityNetID;
    /** A work surface that surface recipes can use. */
    public boolean surface;
    private IsoPlayer usingPlayer;

    public IsoObject(String sprite, GameEntityScript entityScript) {
        this.sprite = sprite;
        this.entityScript = entityScript;
    }

    public GameEntityScript getEntityScript() {
        return entityScript;
    }

    public Component getComponent(ComponentType type) {
        for (Component component : components) {
            if (component.getComponentType() == type)
                return component;
        }
        return null;
    }

    public int componentSize() {
        return components.size();
    }

    public Component getComponentForIndex(int index) {
        return components.get(index);
    }

    public IsoPlayer getUsingPlayer() {
        return usingPlayer;
    }

    public boolean isUsingPlayer(IsoPlayer player) {
        return usingPlayer == player;
    }

    public void setUsingPlayer(IsoPlayer player) {
        usingPlayer = player;
    }

    /** Its place on its square, or -1 once it left the world. */
    public int getObjectIndex() {
        return square == null ? -1 : square.getObjects().indexOf(this);
    }

    public int getXi() {
        return square.getX();
    }

    public int getYi() {
        return square.getY();
    }

    public int getZi() {
        return square.getZ();
    }

    public int getEntityNetID() {
        return entityNetID;
    }

    public String getSprite() {
        return sprite;
    }
}
