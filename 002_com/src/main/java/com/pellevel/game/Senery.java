/*
 * Scenery control that draws the first entry of its presentation list at the current origin.
 * drawPresentation handles ImageSet cells, whole images, layers and nested arrays, and ignores any
 * other type. The public active flag also serves as the answer to isSolid.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 景物
 */
public class Senery extends Control
{
	protected Object[] m_presentations;
	/** An inactive scenery no longer blocks or acts */
	public boolean active = true;

	public boolean isSolid()
	{
		return active;
	}
	
	/**
	 * 设置景物表现物
	 * @param presentation 表现物<br>
	 * 自动向presentations添加一个项
	 */
	public void setPresentation(Object presentation)
	{
		m_presentations = new Object[1];
		m_presentations[0] = presentation;
	}
	
	/**
	 * 设置景物表现物
	 * @param presentations 表现物列表<br>
	 * 表现物列表为具体的精灵数据结构索引列表
	 */
	public void setPresentations(Object[] presentations)
	{
		m_presentations = presentations;
	}
	
	protected void drawPresentation(Graphics g, final Object presentation,
		int index)
	{
		if (presentation instanceof ImageSet)
		{
			((ImageSet)presentation).drawCell(g, index, 0, 0);
		}
		else if (presentation instanceof Image)
		{
			g.drawImage((Image)presentation, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else if (presentation instanceof Layer)
		{
			((Layer)presentation).paint(g);
		}
		else if (presentation instanceof Object[])
		{
			// Nested arrays are drawn in order with the same cell index, so later entries paint
			// over earlier ones.
			Object[] hierachy = (Object[])presentation;
			for (int i = 0; i < hierachy.length; ++i)
				drawPresentation(g, hierachy[i], index);
		}
	}
	
	protected void draw(Graphics g) throws NullPointerException
	{
		if (null == m_presentations) return;
		drawPresentation(g, m_presentations[0], 0);
	}
}
