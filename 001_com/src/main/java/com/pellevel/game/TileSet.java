/*
 * Cuts an image into equal tiles listed row by row and draws one tile at a time. The constructor
 * stores x, y, width and height per tile in regions. drawTile clips to the tile's rectangle at the
 * target point, draws the whole image shifted so that tile lands there, then restores the previous
 * clip.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 这个类的作用就是把一张图像按照图块大小拆分成许多个图块，
 * 然后按图块索引绘制其中的单个图块。
 *
 */
public final class TileSet
{
    protected Image image;

    /**
     * 每个图块占4个short：在图像中的x、y以及宽、高
     */
    protected short[] regions;

    public TileSet(Image _image, int tileWidth, int tileHeight)
    {
        image = _image;
        int tilesX = image.getWidth() / tileWidth;
        int tilesY = image.getHeight() / tileHeight;

        int tileCount = tilesX * tilesY;
        regions = new short[tileCount << 2];

        int imageX = 0;
        int imageY = 0;
        int imageWidth;
        short[] is = regions;

        int index;
        int tile;
        for (imageWidth = image.getWidth(), index = 0, tile = 0; tile < tileCount; ++tile, index += 4)
        {
            is[index + 0] = (short)imageX;
            is[index + 1] = (short)imageY;
            is[index + 2] = (short)tileWidth;
            is[index + 3] = (short)tileHeight;
            imageX += tileWidth;
            // Wraps to the next row when another tile would not fit. With a 64-pixel-wide image
            // and 16-pixel tiles, tile 4 starts at (0, 16) and tile 5 at (16, 16). Leftover edge
            // pixels get no tile.
            if ((imageX + tileWidth) > imageWidth)
            {
                imageX = 0;
                imageY += tileHeight;
            }
        }
    }

    public final void drawTile(Graphics g, int tileIndex, int x, int y)
    {
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();

        tileIndex <<= 2;
        g.clipRect(x, y, regions[tileIndex + 2], regions[tileIndex + 3]);
        g.drawImage(image, x - regions[tileIndex], y - regions[tileIndex + 1], Graphics.TOP | Graphics.LEFT);
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }
}
