// Stand-in for the game's file system: the host lists which game-relative paths exist and where
// they resolve to.
package zombie;

import java.util.HashMap;
import java.util.Map;

public final class ZomboidFileSystem {
    public static ZomboidFileSystem instance = new ZomboidFileSystem();
    public final Map<String, String> files = new HashMap<>();

    public boolean isKnownFile(String relativePath) {
        return files.containsKey(relativePath);
    }

    public String getString(String relativePath) {
        return files.getOrDefault(relativePath, relativePath);
    }
}
