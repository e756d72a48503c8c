/*
 * Holds one source image plus a table of cell rectangles, four shorts per cell (left, top, width,
 * height), and draws a single cell by clipping to its size and offsetting the image. Cells come
 * either from an even grid or from a supplied bounds table.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet
{
	/** 源图片 */
	protected Image m_image;
	/** 图块列表（左、上、宽、高），图像按先从左到右、再从上到下的顺序等分，
	 * 注意该值非实际边界，特殊情况需手动指定图块边界 */
	protected short[] m_cellBounds;
	
	/**
	 * 创建图像集（均等分模式）
	 * @param image 源图片
	 * @param cellWidth 图块宽
	 * @param cellHeight 图块高
	 */
	public ImageSet(Image image, int cellWidth, int cellHeight)
	{
		m_image = image;
		int cellCount = (image.getHeight() / cellHeight) *
			(image.getWidth() / cellWidth);
		m_cellBounds = new short[cellCount << 2];
		for (int k = 0, x = 0, y = 0, i = 0, width = image.getWidth();
			 k < cellCount; ++k, i += 4)
 			 {
 			 	m_cellBounds[i] = (short)x;
 			 	m_cellBounds[i + 1] = (short)y;
 			 	m_cellBounds[i + 2] = (short)cellWidth;
 			 	m_cellBounds[i + 3] = (short)cellHeight;
 			 	// Cells run left to right and wrap when another cell would pass the right edge: a
 			 	// 64x32 image cut into 16x16 gives 8 cells, and after x 48 the row wraps to x 0, y
 			 	// 16.
 			 	if ((x += cellWidth) + cellWidth > width)
 			 	{
 			 		x = 0;
 			 		y += cellHeight;
 			 	}
 		  }
	}
	
	/**
	 * 创建图像集（不等分模式）<br>
	 * 此模式下，图块列表为四个为一组成员：
	 * 左、上、宽、高
	 * @param image 源图片
	 * @param bounds 图块边界列表
	 * @param iCellSta 起始图块索引
	 * @param iCellEnd 终止图块索引
	 */
	public ImageSet(Image image, short[] bounds, int iCellSta,
		int iCellEnd)
	{
		m_image = image;
		int ofs = iCellSta << 2;
		int len = iCellEnd < 0 ? bounds.length : iCellEnd << 2;
		m_cellBounds = new short[len];
		System.arraycopy(bounds, ofs, m_cellBounds, 0, len);
	}
	
	public int getCellCount()
	{
		return m_cellBounds.length >> 2;
	}
	
	public long getCellBound(int iCellID)
	{
		int i = iCellID << 2;
		// Packs left into bits 48-63, top into bits 32-47, width into bits 16-31 and height into
		// bits 0-15.
		return ((long)m_cellBounds[i] << 48) |
		((long)m_cellBounds[i + 1] << 32 & 0xffff00000000L) |
		((long)m_cellBounds[i + 2] << 16 & ~0xffffL) |
		((long)m_cellBounds[i + 3] & 0xffffL);
	}
	
	public void drawCell(Graphics g, int cellID, int x, int y)
	{
		int clipx = g.getClipX(), clipy = g.getClipY();
		int clipw = g.getClipWidth(), cliph = g.getClipHeight();
		int i = cellID << 2;
		g.clipRect(x, y, m_cellBounds[i + 2], m_cellBounds[i + 3]);
		g.drawImage(m_image, x - m_cellBounds[i], y - m_cellBounds[i + 1],
			Graphics.TOP | Graphics.LEFT);
		g.setClip(clipx, clipy, clipw, cliph);
	}

	public void drawFastly(Graphics g, int cellID, int x, int y)
	{
		int i = cellID << 2;
		// Unlike drawCell, the caller's clip is replaced by the cell rectangle and left that way.
		g.setClip(x, y, m_cellBounds[i + 2], m_cellBounds[i + 3]);
		g.drawImage(m_image, x - m_cellBounds[i], y - m_cellBounds[i + 1],
			Graphics.TOP | Graphics.LEFT);
	}
}
