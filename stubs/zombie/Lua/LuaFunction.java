// Stand-in for a function value of the game's Lua VM.
package zombie.Lua;

@FunctionalInterface
public interface LuaFunction {
    Object call(Object... args);
}
