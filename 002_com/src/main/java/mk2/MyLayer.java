/*
 * Paints a layer as one cell of an image set, or as a solid colored rectangle when index is
 * negative.
 */
package mk2;

import com.pellevel.game.ImageSet;
import com.pellevel.game.Layer;

import javax.microedition.lcdui.Graphics;

class MyLayer extends Layer
{
	public int index;
	public ImageSet imgSet;
	public static final int Colors[] = {0x2d7bd8,0x3cc6f0,0};
	public MyLayer(int index, ImageSet imgSet, int width, int height)
	{
		this.index = index;
		this.imgSet = imgSet;
		this.m_width = width;
		this.m_height = height;
	}
	public void paint(Graphics g)
	{
		if(index>=0)
			imgSet.drawCell(g,index,m_x,m_y);
		else {
			// A negative index picks a color: -1 gives Colors[0] and -3 gives Colors[2], which is
			// 0; index must not be below -3.
			g.setColor(Colors[-index-1]);
			g.fillRect(m_x,m_y,m_width,m_height);
		}
	}
}
