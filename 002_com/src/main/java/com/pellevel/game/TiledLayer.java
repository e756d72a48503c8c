package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class allows for the creation of complex background or object scenes,
 * built up from a repeated set of image tiles.
 * <p>This class also includes support for animated tiles, where each instance
 * of a given animated tile displays the same image.</p>
 * <p>Because TiledLayer derives from Layer, multiple TiledLayers can be
 * placed into complex arrangement of layers to create scrolling backgrounds and
 * object scenes.</p>
 */
public class TiledLayer extends Layer {
    /**
     * The TiledLayer class creates a TiledLayer object having the specified
     * number of columns and rows, and the specified static image and tile size.
     * The width of the TiledLayer is equal to the number of columns times the
     * width of a cell, and the height of the TiledLayer is equal to the number
     * of rows times the height of a cell.
     *
     * @param columns - the number of columns in the grid. Must be greater than
     * zero.
     *
     * @param rows - the number of rows in the grid. Must be greater than zero.
     *
     * @param image - the source image for the static tile set (see
     * {@link ImageSet#ImageSet(Image image, int cellWidth, int cellHeight)} ).
     *
     * @param cellWidth - the width of the cells in the grid. Must be greater
     * than zero.
     *
     * @param cellHeight - the height of the cells in the grid. Must be greater
     * than zero.
     */
    public TiledLayer(int columns, int rows, Image image,
            int cellWidth, int cellHeight)
            throws NullPointerException,
            IllegalArgumentException {
        m_columns = columns;
        m_rows = rows;
        // The grid is indexed [row][col]. Java zero-fills it, so every cell starts transparent.
        m_tileGrid = new short[rows][columns];
        // Must come after the grid and sizes are set, because it clears the grid and computes the
        // layer size from them.
        setStaticTileSet(image, cellWidth, cellHeight);
        m_visible = true;
    }

    /**
     * Defines a new animated tile with an initial static tile to be associated
     * with it.
     *
     * @param staticTileIndex the static tile index to associate with the new
     * animated tile. The animated tile initially displays the same image as
     * the static tile indicated by <code>staticTileIndex</code>.
     *
     * @return the animated tile's index, a non-zero negative value uniquely
     * identifying the given animated tile.
     */
    public int createAnimatedTile(int staticTileIndex)
            throws IndexOutOfBoundsException {
        // The returned value is negative, so it can share the grid with static indices: the first
        // call returns -1. Slot 0 is unused, so the array grows to one more than the count.
        short[] animatedTileIndex = new short[m_animatedTileCount + 2];
        if (m_animatedTileIndex != null) {
            System.arraycopy(m_animatedTileIndex, 0, animatedTileIndex, 0, m_animatedTileIndex.length);
        }
        m_animatedTileIndex = animatedTileIndex;
        m_animatedTileIndex[++m_animatedTileCount] = (short) staticTileIndex;
        return -m_animatedTileCount;
    }

    /**
     *
     * Modifies the static tile associated with an animated tile. All cells
     * filled with the indicated animated tile now change to reflect the given
     * static tile (identified by <code>staticTileIndex</code>).
     *
     * @param animatedTileIndex - the index of the animated tile, as returned by
     * createAnimatedTile
     *
     * @param staticTileIndex - the static tile with which this animated tile is
     * re-associated
     *
     * @throws IndexOutOfBoundsException - if
     * <code>animatedTileIndex</code> is out of range.
     *
     */
    public void setAnimatedTile(int animatedTileIndex, int staticTileIndex)
            throws IndexOutOfBoundsException {
        // Maps the negative index to an array slot: -1 goes to slot 1, as in create and paint.
        m_animatedTileIndex[-animatedTileIndex] = (short) staticTileIndex;
    }

    /**
     * Returns the static tile index currently associated with an animated
     * tile.
     *
     * @return The static tile index currently associated with an animated tile
     *
     * @param animatedTileIndex - the index of the animated tile, as returned by
     * <code>createAnimatedTile()</code>
     *
     * @throws IndexOutOfBoundsException if
     * <code>animatedTileIndex</code> is out of range
     *
     */
    public int getAnimatedTile(int animatedTileIndex)
            throws IndexOutOfBoundsException {
        return m_animatedTileIndex[-animatedTileIndex];
    }

    /**
     *
     * Sets the cell at the indicated column and row to display the given tile.
     * A zero (0) staticTileIndex indicates a transparent cell. A negative
     * staticTileIndex indicates an animated tile.
     *
     * @param staticTileIndex the tile index to place into the specified cell of
     * the grid.
     *
     * @param row the row index of the cell to modify.
     *
     * @param col the column index of the cell to modify.
     *
     * @throws IndexOutOfBoundsException - if col or row are out of range.
     * @see #getCell(int col, int row)
     * @see #setStaticTileSet(Image image, int tileWidth, int tileHeight)
     * @see #createAnimatedTile(int staticTileIndex)
     */
    public void setCell(int col, int row, int staticTileIndex)
            throws IndexOutOfBoundsException {
        // Stored as short, so values outside the short range wrap. Arguments are col then row, but
        // the grid is indexed row first.
        m_tileGrid[row][col] = (short) staticTileIndex;
    }

    /**
     *
     * Returns the staticTileIndex associated with the indicated cell in the
     * grid.
     *
     * @param col the column index of the cell.
     *
     * @param row the row index of the cell.
     *
     * @return the staticTileIndex of the cell in the col, row location in the
     * grid. The value 0 indicates transparency; negative values are animated
     * tiles; positive values are static tiles.
     *
     * @throws IndexOutOfBoundsException - if col or row are out of range.
     * @see #setCell(int col, int row, int staticTileIndex)
     */
    public int getCell(int col, int row) throws IndexOutOfBoundsException {
        return m_tileGrid[row][col];
    }

    /**
     * Fills a rectangular set of cells with the given tile. This is a
     * convenience method that is equivalent to calling
     * <code>setCell()</code> on a rectangular set of cells.
     *
     * @param colA - the first cell's column index.
     *
     * @param rowA - the first cell's row index.
     *
     * @param colB - the number of columns to fill.
     *
     * @param rowB - the number of rows to fill.
     *
     * @param staticTileIndex - the tile index to place into the given cells,
     * see <code>setCell()</code> for a description of its use.
     *
     * @throws IndexOutOfBoundsException - if the cells are out of range.
     *
     * @see #setCell(int col, int row, int staticTileIndex)
     */
    public void fillCells(int colA, int rowA, int colB, int rowB,
            int staticTileIndex)
            throws IndexOutOfBoundsException,
            IllegalArgumentException {
        // colB and rowB are counts, not end indices. (2,1,3,2) fills columns 2-4 of rows 1-2. colA
        // is restored at the start of each row.
        int colA2 = colA;
        int colCount = colB;
        short curIndex = (short) staticTileIndex;
        while (rowB-- > 0) {
            colB = colCount;
            while (colB-- > 0) {
                m_tileGrid[rowA][colA] = curIndex;
                colA++;
            }
            rowA++;
            colA = colA2;
        }
    }

    /**
     * Returns the width of a single tile image.
     *
     * @return The width of a single tile image
     */
    public final int getCellWidth() {
        return m_cellWidth;
    }

    /**
     * Returns the height of a singe tile image.
     *
     * @return The height of a singe tile image
     */
    public final int getCellHeight() {
        return m_cellHeight;
    }

    /**
     * Returns the number of columns in this layer.
     *
     * @return The number of columns in this layer
     */
    public final int getColumns() {
        return m_columns;
    }

    /**
     * Returns the number of rows in this layer.
     *
     * @return The number of rows in this layer
     */
    public final int getRows() {
        return m_rows;
    }

    /**
     * <p>
     * Sets a new static tile set with which the cells in this TiledLayer are
     * displayed. If the new set has more cells than the previous one, all
     * cells in this layer are cleared (set to staticTileIndex 0).
     * </p>
     *
     * @param image a new static tile set to display in this TiledLayer
     * @param tileWidth the width of the cells in the grid
     * @param tileHeight the height of the cells in the grid
     *
     * @see #setCell(int col, int row, int staticTileIndex)
     * @see ImageSet#ImageSet(Image image, int cellWidth, int cellHeight)
     */
    public void setStaticTileSet(Image image, int tileWidth, int tileHeight)
            throws NullPointerException,
            IllegalArgumentException {
        // The old count is 0 on the first call, so the grid is cleared whenever the new set has
        // any cells.
        int nOldImageCellCount = m_cellImage == null
                ? 0
                : m_cellImage.getCellCount();

        m_cellImage = new ImageSet(image, tileWidth, tileHeight);
        this.m_cellWidth = tileWidth;
        this.m_cellHeight = tileHeight;

        // Only a larger tile set clears the cells and animated mappings; a set of the same or
        // smaller size keeps them.
        if (nOldImageCellCount < m_cellImage.getCellCount()) {
            for (int row = 0; row < m_rows; row++) {
                for (int col = 0; col < m_columns; col++) {
                    m_tileGrid[row][col] = 0;
                }
            }
            for (int i = 1; i <= m_animatedTileCount; i++) {
                m_animatedTileIndex[i] = 0;
            }
        }
        // The layer size follows grid and tile size: 20 columns of 16 px give a width of 320.
        m_width = m_columns * this.m_cellWidth;
        m_height = m_rows * this.m_cellHeight;
    }

    /*
     * @see javax.microedition.lcdui.game.Layer#paint(Graphics g)
     */
    public final void paint(Graphics g) throws NullPointerException {
        if (m_visible == false) {
            return;
        }

        // Saved so the clip can be restored after the tiles are drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Drawing stops at whichever comes first, the layer's edge or the clip's edge.
        int boundRight = Game.min(this.m_x + m_width, clipX + clipWidth);
        int boundBottom = Game.min(this.m_y + m_height, clipY + clipHeight);

        // An empty clip draws nothing.
        if (clipWidth < 1 || clipHeight < 1) {
            return;
        }
        // The first column and row come from the clip's start within the layer, clamped to 0.
        int col = Game.max(0, (clipX - this.m_x) / m_cellWidth);
        int row = Game.max(0, (clipY - this.m_y) / m_cellHeight);
        int x = this.m_x + col * m_cellWidth;
        int y = this.m_y + row * m_cellHeight;
        while (y < boundBottom) {
            int rowCol = col;
            int rowX = x;
            while (rowX < boundRight) {
                int nTileIdx = m_tileGrid[row][rowCol];
                if (nTileIdx < 0) {
                    // A negative cell is replaced by the static tile its animated tile currently
                    // shows.
                    nTileIdx = m_animatedTileIndex[-nTileIdx];
                }
                // 0 is transparent. Static indices are 1-based while ImageSet cells are 0-based,
                // so tile 1 draws cell 0.
                if (nTileIdx != 0) {
                    m_cellImage.drawFastly(g, nTileIdx - 1, rowX, y);
                }
                rowX += m_cellWidth;
                ++rowCol;
            }
            y += m_cellHeight;
            ++row;
        }
        // Restores the clip saved on entry.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected int m_columns;
    protected int m_rows;
    protected short[][] m_tileGrid;
    protected ImageSet m_cellImage;
    protected int m_cellWidth;
    protected int m_cellHeight;
    /**
     * Maps animated tiles to the static tile index each one currently displays.
     */
    protected short[] m_animatedTileIndex;
    protected int m_animatedTileCount;
}
