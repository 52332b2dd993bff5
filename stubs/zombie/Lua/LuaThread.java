// Stand-in for the game's Lua thread: only handed to pcall.
package zombie.Lua;

public final class LuaThread {
}
