// Stand-in for the game's script object: its module and whether it is enabled.
package zombie.scripting.objects;

public class BaseScriptObject {
    public boolean enabled = true;
    public boolean debugOnly;
    public ScriptModule module;

    protected BaseScriptObject(String module) {
        this.module = new ScriptModule(module);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDebugOnly() {
        return debugOnly;
    }

    public ScriptModule getModule() {
        return module;
    }
}
