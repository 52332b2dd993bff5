// Stand-in for the game's in-game state: each tick finishes the first action on each player's
// timed action queue.
package zombie.gameStates;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaFunction;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;

public final class IngameState {
    public void onTick() {
        KahluaTable queueTable = (KahluaTable) LuaManager.env.rawget("ISTimedActionQueue");
        for (IsoPlayer player : IsoPlayer.players) {
            if (player == null) continue;
            KahluaTable holder = (KahluaTable) ((LuaFunction) queueTable.rawget("getTimedActionQueue")).call(player);
            KahluaTable queue = (KahluaTable) holder.rawget("queue");
            int length = queue.len();
            if (length == 0) continue;
            KahluaTable first = (KahluaTable) queue.rawget(1);
            for (int i = 1; i < length; i++)
                queue.rawset(i, queue.rawget(i + 1));
            queue.rawset(length, null);
            // Only perform runs here; the game first calls isValid, start and update.
            if (first.rawget("perform") instanceof LuaFunction perform)
                perform.call(first);
        }
    }

    public void exit() {
        // The stand-in holds no in-game resources to let go of.
    }
}
