// Stand-in for the game's Lua platform: makes tables.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;

public final class LuaPlatform {
    public KahluaTable newTable() {
        return new KahluaTable();
    }
}
