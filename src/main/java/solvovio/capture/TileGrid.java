/*
 * Maps a pixel area onto a grid of fixed-size tiles, each holding one object, and carries tiles
 * over from a previous grid when the tile size is unchanged. The constructor builds the grid,
 * setTileAt stores a value in the tile covering a pixel, and depth counts the grids in the
 * predecessor chain.
 */
package solvovio.capture;

class TileGrid {
    int pixelWidth;
    int pixelHeight;
    int tileWidth;
    int tileHeight;
    int tilesWide;
    int tilesHigh;
    int depth;

    /* Layout compatibility is based upon tile size; the array is
       indexed by [tileX][tileY].
    */
    Object tiles[][];
    boolean dirty = false;

    TileGrid(int pixelWidth, int pixelHeight, int tileWidth, int tileHeight,
             TileGrid oldgrid) {
        // depth is 1 for a first grid and one more than the previous grid's otherwise.
        this.depth = (oldgrid == null ? 1 : oldgrid.depth + 1);
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // A zero tile dimension leaves tiles null and both tile counts at 0, which setTileAt
        // checks for.
        if (tileWidth == 0 || tileHeight == 0)
            return;
        // Ceiling division gives a partial edge tile its own slot; for example, 100 pixels in
        // 32-pixel tiles gives (100+31)/32 = 4.
        tilesWide = (pixelWidth + tileWidth - 1) / tileWidth;
        tilesHigh = (pixelHeight + tileHeight - 1) / tileHeight;
        tiles = new Object[tilesWide][];
        for (int i = 0; i < tilesWide; i++)
            tiles[i] = new Object[tilesHigh];
        // Only the overlapping corner is copied, so shrinking drops outer tiles and growing leaves
        // the new ones null; the copied references are shared with the old grid.
        if (isSameTiling(oldgrid)) {
            for (int i = 0; i < Math.min(tilesWide, oldgrid.tilesWide); i++)
                System.arraycopy(oldgrid.tiles[i], 0, tiles[i], 0,
                                 Math.min(tilesHigh, oldgrid.tilesHigh));
        }
    }

    boolean isSameTiling(TileGrid anotherTileGrid) {
        if (anotherTileGrid == null)
            return false;
        else if (tileWidth != anotherTileGrid.tileWidth)
            return false;
        else if (tileHeight != anotherTileGrid.tileHeight)
            return false;
        else
            return true;
    }

    boolean setTileAt(int pixelX, int pixelY, Object value) {
        if (pixelX < 0 || pixelX >= pixelWidth)
            return false;
        else if (pixelY < 0 || pixelY >= pixelHeight)
            return false;
        else if (tiles == null)         // zero tile width or height
            return false;
        int tileX = pixelX / tileWidth;
        int tileY = pixelY / tileHeight;
        tiles[tileX][tileY] = value;
        return true;
    }

    void markDirty() {
        dirty = true;
    }
}
