// Stand-in for the mod loader's Lua bridge: calls a global Lua function by name.
package dev.wasteland.api;

@FunctionalInterface
public interface LuaService {
    /** Returns the pcall-style result: {true, firstResult} or {false, message}. */
    Object[] call(String name, Object[] args) throws Throwable;
}
