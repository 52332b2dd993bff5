// Stand-in for the game's script module.
package zombie.scripting.objects;

public record ScriptModule(String name) {
    public String getName() {
        return name;
    }
}
