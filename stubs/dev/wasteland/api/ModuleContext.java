// Stand-in for the mod loader's API: what the loader hands a module at boot. Written only from
// this project's calls.
package dev.wasteland.api;

public record ModuleContext(ModuleLogger logger, LuaService lua, Side side) {
    public enum Side {
        CLIENT, SERVER;

        public String wireName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
