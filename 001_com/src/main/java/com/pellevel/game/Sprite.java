package com.pellevel.game;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏精灵(场景渲染用)
 * 如果要稍微复杂点的渲染效果可以用SpriteGroup
 *
 */
public abstract class Sprite
{
    /**
     * 游戏精灵
     * 能够显示一份画面，形式不限
     *
     */

    /**
     * 精灵的X坐标
     */
    protected int x;

    /**
     * 精灵的Y坐标
     */
    protected int y;

    /**
     * 精灵是否可见
     */
    protected boolean visible;

    /**
     * 取得精灵的X坐标
     * @return 精灵的X坐标
     */
    public final int getX()
    {
        return x;
    }

    /**
     * 取得精灵的Y坐标
     * @return 精灵的Y坐标
     */
    public final int getY()
    {
        return y;
    }

    /**
     * 取得精灵是否可见
     * @return 如果精灵可见则返回true，否则返回false
     */
    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * 移动精灵
     * @param dx 精灵在X方向上移动的距离
     * @param dy 精灵在Y方向上移动的距离
     */
    public final void translate(int dx, int dy)
    {
        // Moves relative to the current position; setPosition sets it absolutely.
        x += dx;
        y += dy;
    }

    /**
     * 渲染精灵
     * @param g Graphics对象，用于渲染
     * @throws NullPointerException 当g为null时抛出此异常
     */
    public abstract void paint(Graphics g) throws NullPointerException;

    /**
     * 设置精灵坐标
     * @param _x X坐标
     * @param _y Y坐标
     */
    public final void setPosition(int _x, int _y)
    {
        x = _x;
        y = _y;
    }

    /**
     * 设置精灵是否可见
     * @param _visible 是否可见
     */
    public final void setVisible(boolean _visible)
    {
        visible = _visible;
    }
}
