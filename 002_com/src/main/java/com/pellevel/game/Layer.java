package com.pellevel.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for anything with a position, a size and visibility; m_visible starts false here.
 */
public abstract class Layer
{
	protected int m_width, m_height;
	protected int m_x, m_y;
	protected boolean m_visible;

	/**
	 * @return the m_height
	 */
	public final int getHeight()
	{
		return m_height;
	}
	/**
	 * @return the m_width
	 */
	public final int getWidth()
	{
		return m_width;
	}
	/**
	 * @return the m_x
	 */
	public final int getX()
	{
		return m_x;
	}
	/**
	 * @return the m_y
	 */
	public final int getY()
	{
		return m_y;
	}

	public final boolean isVisible()
	{
		return m_visible;
	}

	/**
	 * Moves relative to the current position; setPosition sets absolute coordinates.
	 */
	public void move(int offsetX, int offsetY)
	{
		m_x += offsetX;
		m_y += offsetY;
	}

	public abstract void paint(final Graphics g) throws NullPointerException;

	/**
	 * @param x the m_x to set
	 * @param y the m_y to set
	 */
	public void setPosition(int x, int y)
	{
		m_x = x;
		m_y = y;
	}

	/**
	 * @param m_visible the m_visible to set
	 */
	public void setVisible(boolean m_visible)
	{
		this.m_visible = m_visible;
	}
}
