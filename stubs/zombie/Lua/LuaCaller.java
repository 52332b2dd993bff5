// Stand-in for the game's Lua caller: runs a Lua function value in protected mode.
package zombie.Lua;

public final class LuaCaller {
    /** {true, first result}, or {false, message} when the function throws or is not a function. */
    public Object[] pcall(LuaThread thread, Object function, Object... args) {
        if (!(function instanceof LuaFunction callable))
            return new Object[]{Boolean.FALSE, "attempt to call a non-function"};
        try {
            // Unlike Lua's pcall, keeps one result.
            return new Object[]{Boolean.TRUE, callable.call(args)};
        } catch (RuntimeException error) {
            return new Object[]{Boolean.FALSE, String.valueOf(error.getMessage())};
        }
    }
}
