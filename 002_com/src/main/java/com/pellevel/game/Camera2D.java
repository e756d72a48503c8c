package com.pellevel.game;

import javax.microedition.lcdui.Graphics;

/**
 * 镜头<br>
 * 原点在左上角
 **/
public class Camera2D extends Control
{
	/**镜头活动范围左上角坐标点以及宽高*/
	protected int m_rangeLeft, m_rangeTop, m_rangeWidth, m_rangeHeight;
	/**镜头移动速度限制（绝对值，默认不限制）*/
	protected int m_speedLimit;
	/**镜头提前预览像素（默认为0）*/
	protected int m_lookForwardDistance;
	
	/**
	 * 
	 * @param g Graphics of canvas
	 * @throws NullPointerException if g is null
	 */
	public void paint(Graphics g) throws NullPointerException {
		//adjust graphic origin so that the camera's top-left coordinate maps to (0, 0)
        g.translate(-m_x - g.getTranslateX(), -m_y - g.getTranslateY());

        // set new clip region
        g.setClip(m_x, m_y, m_width, m_height);
    }

    /**
     * 设置镜头活动范围
     * @param x 起始X坐标
     * @param y 起始Y坐标
     * @param width 镜头区域宽度
     * @param height 镜头区域高度
     */
    public void setRange(int x, int y, int width, int height)
    {
        // Clamps the current view at once, so the view size must already be set through setExtent.
        m_rangeLeft = x;
        m_rangeTop = y;
        m_rangeWidth = width;
        m_rangeHeight = height;
        adjustView();
    }

    /**
     * 取得镜头区域X坐标
     */
    public final int getRangeX()
    {
    	return m_rangeLeft;
    }

    /**
     * 取得镜头区域Y坐标
     */
    public final int getRangeY()
    {
    	return m_rangeTop;
    }

    /**
     * 取得镜头区域宽度
     */
    public final int getRangeWidth()
    {
    	return m_rangeWidth;
    }

    /**
     * 取得镜头区域高度
     */
    public final int getRangeHeight()
    {
    	return m_rangeHeight;
    }

    public void setSpeedLimit(int speedLimit) 
    {
		m_speedLimit = speedLimit;
	}

	/**
	 * 设置镜头前置量
	 * @param distance 前置量
	 */
	public void setLookForwardDistance(int distance) 
	{
		this.m_lookForwardDistance = distance;
	}

	/**
     * 对准层
     * @param layer 要对准的层
     * @param direction 前置方向
     */
    public void aim(Layer layer, int direction)
    {
        aim(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight(),
        		direction);
    }

    /**
     * 对准区域
     * @param x 区域左上角X坐标
     * @param y 区域左上角Y坐标
     * @param width 区域宽度
     * @param height 区域高度
     * @param direction 前置方向
     */
    public void aim(int x, int y, int width, int height, int direction)
    {
    	// The offsets centre the target in the view: view width 240 and target width 20 give 110,
    	// so a target at x 500 puts the camera at 390.
    	int offsetX = (m_width - width) >> 1;
    	int offsetY = (m_height - height) >> 1;
    	// 8 and 4 shift the view so more area shows right or left of the target; 32 and 16 show
    	// more below or above. Any other value applies no look-ahead.
    	switch(direction) {
    	case 8:
    		offsetX -= m_lookForwardDistance;
    		break;
    	case 4:
    		offsetX += m_lookForwardDistance;
    		break;
    	case 32:
    		offsetY -= m_lookForwardDistance;
    		break;
    	case 16:
    		offsetY += m_lookForwardDistance;
    		break;
    	}
        // From here x and y hold the move needed this call, not a position.
        x = x - offsetX - m_x;
        y = y - offsetY - m_y;
        // Caps the move on each axis per call, so the camera reaches a far target over several
        // calls.
        if (m_speedLimit > 0) {
        	x = Game.max(-m_speedLimit, Game.min(x, m_speedLimit));
        	y = Game.max(-m_speedLimit, Game.min(y, m_speedLimit));
        }
        m_x += x; m_y += y;
        adjustView();
    }

    /**
     * 调整镜头位置
     */
    protected void adjustView()
    {
        m_x = adjust(m_x, m_width, m_rangeLeft, m_rangeWidth);
        m_y = adjust(m_y, m_height, m_rangeTop, m_rangeHeight);
    }

    /**
     * 调整各轴的镜头位置
     * @param min 目前位置
     * @param vSize 视图长度
     * @param min2 活动范围最小坐标
     * @param size 活动范围长度
     */
    protected int adjust(int min, int vSize, int min2, int size)
    {
    	// A view larger than the range is centred on it: a range at 0 that is 100 wide, with a
    	// view of 160, gives -30.
    	if (vSize > size)
    		return min2 - ((vSize - size) >> 1);
        int max = min + vSize;
        int max2 = min2 + size;
        // Otherwise the view is pushed back inside the range, checking the low edge first.
        if (min < min2)			// Scroll to left
        	return min2;
        if (max > max2)		// Scroll to right
        	return max2 - vSize;
        return min;
    }
}
