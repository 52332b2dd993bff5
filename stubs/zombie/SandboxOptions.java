// Stand-in for the game's sandbox settings: only the world-map switch this module reads.
package zombie;

public final class SandboxOptions {
    private static final SandboxOptions instance = new SandboxOptions();
    public final MapOptions map = new MapOptions();

    public static SandboxOptions getInstance() {
        return instance;
    }

    public static final class MapOptions {
        public final BooleanOption allowWorldMap = new BooleanOption(true);
    }

    public static final class BooleanOption {
        public boolean value;

        BooleanOption(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }
}
