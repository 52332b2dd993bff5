// Stand-in for the game's world: its meta grid and the loaded cell.
package zombie.iso;

public final class IsoWorld {
    public static IsoWorld instance;
    public IsoMetaGrid metaGrid;
    public IsoCell cell;

    public IsoWorld(IsoMetaGrid metaGrid, IsoCell cell) {
        this.metaGrid = metaGrid;
        this.cell = cell;
    }

    public IsoMetaGrid getMetaGrid() {
        return metaGrid;
    }

    public IsoCell getCell() {
        return cell;
    }
}
