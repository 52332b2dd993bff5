// Stand-in for the game's Lua manager: the global table and the means to call into it.
package zombie.Lua;

import java.util.ArrayList;
import java.util.List;

import se.krka.kahlua.vm.KahluaTable;

public final class LuaManager {
    public static KahluaTable env = LuaUiTables.create();
    public static LuaCaller caller = new LuaCaller();
    public static LuaThread thread = new LuaThread();
    public static LuaPlatform platform = new LuaPlatform();
    /** What the Lua side sent to the server, one line a message, oldest first. */
    public static final List<String> sentToServer = new ArrayList<>();

    private LuaManager() {
    }

    /** A fresh global table, as after the game reloads its Lua. */
    public static void reset() {
        env = LuaUiTables.create();
        sentToServer.clear();
    }
}
