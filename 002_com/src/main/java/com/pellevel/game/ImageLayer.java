/*
 * Draws a rectangular region of an image with its top-left at the layer's position, by clipping to
 * the region size and shifting the image by the region's origin. The caller's clip is saved first
 * and restored in finally, including on the early return.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLayer extends Layer
{
	protected Image m_image;
	protected int m_regionX, m_regionY, m_regionW, m_regionH;

	public ImageLayer(final Image image) throws NullPointerException
	{
		setImage(image);
	}

	public ImageLayer(final Image image, int x, int y, int w, int h) throws NullPointerException
	{
		setImageRegion(image, x, y, w, h);
	}

	public void setImage(final Image image)
	{
		setImageRegion(image, 0, 0, image.getWidth(), image.getHeight());
	}

	public void setImageRegion(final Image image, int x, int y, int w, int h)
			throws NullPointerException
	{
		m_image = image;
		m_regionX = x;
		m_regionY = y;
		m_regionW = w;
		m_regionH = h;
	}

	public void paint(Graphics g) throws NullPointerException
	{
		int x = g.getClipX(), y = g.getClipY();
		int w = g.getClipWidth(), h = g.getClipHeight();
		
		try {
			g.clipRect(m_x, m_y, m_regionW, m_regionH);
			if (g.getClipWidth() < 1 || g.getClipHeight() < 1) return;
			// Shifting by the region origin makes image point (m_regionX, m_regionY) land on (m_x,
			// m_y).
			g.drawImage(m_image, m_x - m_regionX, m_y - m_regionY,
				Graphics.LEFT | Graphics.TOP);
		} finally {
			g.setClip(x, y, w, h);
		}
	}
}
