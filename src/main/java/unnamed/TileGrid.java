/*
 * Keeps a 3 × 3 block of map tiles around a scrolling view window, plus the grid of cells now
 * visible. Slots are numbered down each column: 1 to 3 on the left, 4 to 6 in the middle and 7 to
 * 9 on the right. scroll moves the view and, once it crosses a tile edge, shifts the slots one
 * tile and moves originX or originY. fillCells then copies each visible cell from the slot that
 * covers it and queues requests for empty slots. Afterwards it resets every copied cell's path
 * mark and marks cells under blocking children. Tile arrays are indexed [row][column], while the
 * visible grid is indexed [column][row].
 */
package unnamed;

import java.util.Vector;

public final class TileGrid {

    public Vector tiles; /* grid tiles around the view, slots 1..9 */
    private MapCell[][] cells; /* cells visible in the view window */
    private int tileCols, tileRows; /* size of tile */
    private int windowCols, windowRows; /* number of columns and rows in view window */
    public int originX, originY; /* origin of current tile */
    public int scrollX, scrollY; /* scroll position */
    /**
     * Because the value is stored as a byte, an idBase outside −128..127 wraps.
     */
    public byte idBase; /* added to a tile slot to get the tile id */

    /**
     * Note that windowCols is the x extent and windowRows the y extent of the view window, in cells.
     */
    public TileGrid(int tileCols, int tileRows, int windowCols, int windowRows, int idBase) {
        this.tileCols = tileCols;
        this.tileRows = tileRows;
        this.windowCols = windowCols;
        this.windowRows = windowRows;
        tiles = new Vector();
        // Ten elements let slots 1 to 9 be used as indexes directly; index 0 is unused.
        tiles.setSize(10);
        cells = new MapCell[this.windowCols][this.windowRows];
        this.idBase = (byte) idBase;
    }

    /* shifts parts of grid */
    private void moveTile(byte fromIndex, byte toIndex) {
        // The source slot is cleared, so fillCells sees the vacated slot as empty and requests it.
        tiles.setElementAt(tiles.elementAt(fromIndex), toIndex);
        tiles.setElementAt(null, fromIndex);
    }

    /* scrolls tiles */
    public final void scroll(int dx, int dy) {
        // Each call shifts at most one tile per axis. The order inside each block moves tiles away
        // from the vacated side first, so no tile is overwritten before it moves.
        if (dx != 0 || dy != 0) {
            scrollX += dx;
            scrollY += dy;
            if (scrollY < originY) {
                moveTile((byte)2, (byte)3);
                moveTile((byte)5, (byte)6);
                moveTile((byte)8, (byte)9);
                moveTile((byte)1, (byte)2);
                moveTile((byte)4, (byte)5);
                moveTile((byte)7, (byte)8);
                // After a shift up, the top slots 1, 4 and 7 are empty and originY moves one tile
                // up.
                originY -= tileRows;
            }
            else if (scrollY >= originY + tileRows) {
                moveTile((byte)2, (byte)1);
                moveTile((byte)5, (byte)4);
                moveTile((byte)8, (byte)7);
                moveTile((byte)3, (byte)2);
                moveTile((byte)6, (byte)5);
                moveTile((byte)9, (byte)8);
                originY += tileRows;
            }
            if (scrollX < originX) {
                moveTile((byte)4, (byte)7);
                moveTile((byte)5, (byte)8);
                moveTile((byte)6, (byte)9);
                moveTile((byte)1, (byte)4);
                moveTile((byte)2, (byte)5);
                moveTile((byte)3, (byte)6);
                originX -= tileCols;
            }
            else {
                // This returns while scrollX is still inside [originX, originX + tileCols), so no
                // horizontal shift is needed.
                if (scrollX < originX + tileCols) return;
                moveTile((byte)4, (byte)1);
                moveTile((byte)5, (byte)2);
                moveTile((byte)6, (byte)3);
                moveTile((byte)7, (byte)4);
                moveTile((byte)8, (byte)5);
                moveTile((byte)9, (byte)6);
                originX += tileCols;
            }
        }
    }
 
    public final void fillCells(Vector newTiles, Vector children) {
        int x;
        int y;
        int row;
        int col;
        int tileIndex;
        for (col = 0; col < windowCols; col++) {
            for (row = 0; row < windowRows; row++) {
                // The position is made relative to the middle tile column and row, so x < 0 means
                // the left column and 0 ≤ x < tileCols the middle. Example with 10-cell tiles,
                // origin 0, scrollX 3 and column 9: x = 12 − 0 − 10 = 2, which is the middle
                // column.
                x = scrollX + col;
                y = scrollY + row;
                x -= originX;
                y -= originY;
                x -= tileCols;
                y -= tileRows;
                // Each branch picks the slot and converts x and y into coordinates inside that
                // tile. Example: x = 2 and y = −10 select slot 4, and y becomes 0.
                if (x < 0 && y < 0) {
                    tileIndex = 1;
                    x += tileCols;
                    y += tileRows;
                } else if (x < 0 && y < tileRows) {
                    tileIndex = 2;
                    x += tileCols;
                } else if (x < 0 && y >= tileRows) {
                    tileIndex = 3;
                    x += tileCols;
                    y -= tileRows;
                } else if (x < tileCols && y < 0) {
                    tileIndex = 4;
                    y += tileRows;
                } else if (x < tileCols && y < tileRows) {
                    tileIndex = 5;
                } else if (x < tileCols && y >= tileRows) {
                    tileIndex = 6;
                    y -= tileRows;
                } else if (x >= tileCols && y < 0) {
                    tileIndex = 7;
                    x -= tileCols;
                    y += tileRows;
                } else if (x >= tileCols && y < tileRows) {
                    tileIndex = 8;
                    x -= tileCols;
                } else {
                    if (x < tileCols || y < tileRows) continue;
                    tileIndex = 9;
                    x -= tileCols;
                    y -= tileRows;
                }
                MapCell[][] cellsData = (MapCell[][]) tiles.elementAt(tileIndex);
                if (cellsData == null) {
                    ListNode tile = new ListNode(tileIndex + idBase);
                    // An empty slot is requested once per id, which is slot + idBase (for example,
                    // slot 4 with idBase 10 gives 14). That cell of the visible grid keeps
                    // whatever it held before.
                    if (findTile(newTiles, tileIndex + idBase) != null) continue;
                    newTiles.addElement(tile);
                    continue;
                }
                MapCell cell = cellsData[y][ x];
                cells[col][row] = cell;
                if (cell != null) {
                    // Path marks are reset from the cell's level before children are marked: level
                    // 0 gives 0, any other level gives 1.
                    cell.pathMark = cell.level == 0 ? (byte)0 : (byte)1;
                }
            }
        }
        for (row = 0; row < children.size(); row++) {
            SpriteObject child =(SpriteObject) children.elementAt(row);
            // Only children of kind 2 or 4 are marked, and with mode 0.
            if (child.kind == 4 || child.kind == 2) {
                markCells(child, (byte)0);
            }
        }
    }

    /* marks cells with given mode */
    public final void markCells(SpriteObject child, byte mode) {
        /* clip child to view window */
        int startX = 0;
        // Child extents are half-open map ranges, x to xEnd and y to yEnd, and are clipped to the
        // window. Example: scrollX 3, windowCols 8, x 1, xEnd 5 gives map columns 3 and 4, which
        // are window columns 0 and 1.
        int endX = 0;
        int startY = 0;
        int endY = 0;
        if (child.x < scrollX) {
            startX = scrollX;
        } else {
            // A child lying wholly outside the window on any side marks nothing.
            if (child.x >= scrollX + windowCols) return;
            startX = child.x;
        }
        if (child.xEnd > scrollX + windowCols) {
            endX = scrollX + windowCols;
        } else {
            if (child.xEnd <= scrollX) return;
            endX = child.xEnd;
        }
        if (child.y < scrollY) {
            startY = scrollY;
        } else {
            if (child.y >= scrollY + windowRows) return;
            startY = child.y;
        }
        if (child.yEnd > scrollY + windowRows) {
            endY = scrollY + windowRows;
        } else {
            if (child.yEnd <= scrollY) return;
            endY = child.yEnd;
        }
        for (int col = startX; col < endX; col++) {
            for (int row = startY; row < endY; row++) {
                int cellX = col - scrollX;
                int cellY = row - scrollY;
                /* skip cells outside the view window */
                if (cellX < 0 || cellY < 0 || cellX >= windowCols || cellY >= windowRows) continue;
                MapCell cell = cells[cellX][cellY];
                // Cells never filled, or copied from a null tile entry, are skipped.
                if (cell == null) continue;
                cell.pathMark = mode;
            }
        }
    }
   
    /* searches a tile node */
    public static ListNode findTile(Vector tiles, int id) {
        // The search runs from the end, so the last node with a matching mark is returned; null
        // means no match.
        for (int i = tiles.size() - 1; i >= 0; i--) {
            ListNode tile = (ListNode) tiles.elementAt(i);
            if (tile.mark != id) continue;
            return tile;
        }
        return null;
    }

    /* gets cell data */
    public final MapCell cellAt(int x, int y) {
        // Out-of-window coordinates give null instead of an array error.
        if (x < 0 || y < 0 || x >= windowCols || y >= windowRows) return null;
        return cells[x][y];
    }

    /* sets cell data */
    public final void setCell(int x, int y, MapCell cell) {
        // There is no range check here; coordinates outside the window throw
        // ArrayIndexOutOfBoundsException.
        cells[x][y] = cell;
    }
}
