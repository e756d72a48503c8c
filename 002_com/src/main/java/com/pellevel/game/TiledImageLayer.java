package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TiledImageLayer is a collection of {@code Image} or {@code ImageSet}
 * arranged as a Two-Dimension array.
 */
public class TiledImageLayer extends Layer {
    /**
     * Constructor
     *
     * @param resourceImage {@code Image} or {@code ImageSet}.
     *
     * @param column column of the TiledImageLayer to be created.
     *
     * @param row row of the TiledImageLayer to be created.
     *
     * @param index for ImageSet index is index of the cell, but this argument
     * ignored if resourceImage parameter is a object of {@code Image}.
     */
    public TiledImageLayer(Object resourceImage, int column, int row,
            int index) {
        // The same image or cell is repeated column by row times, starting at the layer position.
        m_Column = column;
        m_Row = row;

        // Any other resource type leaves m_resourceType at 0, and paint then draws nothing.
        if (resourceImage instanceof Image) {
            m_resourceType = TYPE_IMAGE;
            m_resImage = (Image)resourceImage;
            m_cellWidth = m_resImage.getWidth();
            m_cellHeight = m_resImage.getHeight();
        } else if (resourceImage instanceof ImageSet) {
            m_resourceType = TYPE_IMAGESET;
            m_resImageSet = (ImageSet)resourceImage;
            // getCellBound packs the width in bits 16-31 and the height in bits 0-15. For example,
            // 0x00200010 gives width 32 and height 16.
            m_cellWidth = (int)(m_resImageSet.getCellBound(index) >> 16)
                    & 0xFFFF;
            m_cellHeight = (int)m_resImageSet.getCellBound(index) & 0xFFFF;
            // Type is kept in the upper 16 bits and the cell index in the lower 16. ImageSet cell
            // 5 gives 0x20005.
            m_resourceType |= index & 0xFFFF;
        }
    }

    /**
     * To adjust this layer's column and row which created with a specifical
     * Image or cell of a ImageSet.
     *
     * @param column number of the columns.
     *
     * @param row number of the rows.
     */
    public void setArrangedInformation(int column, int row) {
        // Only the repeat counts change; cell size and resource stay as built.
        m_Column = column;
        m_Row = row;
    }

    /*
     * @see javax.microedition.lcdui.game.Layer#paint(Graphics g)
     */
    public void paint(Graphics g) throws NullPointerException {
        // The upper 16 bits select the resource type; a value of 0 matches no case and draws
        // nothing.
        switch (m_resourceType >> 16) {
            case 1:
                for (int x = 0; x < m_Column; x++) {
                    for (int y = 0; y < m_Row; y++) {
                        g.drawImage(m_resImage,
                                this.m_x + (m_cellWidth * x),
                                this.m_y + (m_cellHeight * y),
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            case 2:
                {
                    // The lower 16 bits carry the ImageSet cell index fixed at construction.
                    int cellIndex = m_resourceType & 0xFFFF;
                    for (int x = 0; x < m_Column; x++) {
                        for (int y = 0; y < m_Row; y++) {
                            m_resImageSet.drawCell(g, cellIndex,
                                    this.m_x + (m_cellWidth * x),
                                    this.m_y + (m_cellHeight * y));
                        }
                    }
                }
                break;
        }
    }

    protected int m_resourceType;
    protected Image m_resImage;
    protected ImageSet m_resImageSet;
    public int m_cellWidth;
    public int m_cellHeight;
    public int m_Column;
    public int m_Row;
    private static final int TYPE_IMAGE = 0x10000;
    private static final int TYPE_IMAGESET = 0x20000;
}
