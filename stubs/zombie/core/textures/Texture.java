// Stand-in for the game's texture: a size and its ARGB pixels, row-major.
package zombie.core.textures;

public final class Texture {
    private final int width;
    private final int height;
    private final int[] pixels;

    /** Starts blank: 0 is a fully transparent ARGB pixel. */
    public Texture(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The live array, so a caller can paint the texture. */
    public int[] getPixels() {
        return pixels;
    }
}
