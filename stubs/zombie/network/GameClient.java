// Stand-in for the game's network client: whether this is a client, and the remote players.
package zombie.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.characters.IsoPlayer;

public final class GameClient {
    public static boolean client;
    public static GameClient instance = new GameClient();
    public static final Map<Short, IsoPlayer> IDToPlayerMap = new HashMap<>();
    public final List<IsoPlayer> connectedPlayers = new ArrayList<>();
}
