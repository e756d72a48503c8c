/*
 * Builds a tree of drawable nodes in which each child is positioned relative to its parent. paint
 * translates the Graphics by the node's x and y, draws the children around the node's own
 * paintSelf, then restores the translation; update recurses into children only while the node is
 * visible. Children are kept sorted by descending zOrder, which addChild maintains and paint
 * relies on to split them into those drawn before and after the node.
 */
package com.pellevel.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵树。
 * 精灵树与精灵的不同之处在于精灵树可以维护一个子精灵（子树）列表，
 * 子精灵也可以有子精灵，因此精灵树就是一棵精灵生成的树。
 * 父结点的坐标系变动会影响子结点，
 *
 */
public class SpriteGroup extends Sprite
implements EventListener
{


    /**
     * z坐标值
     * 就精灵树本身而言，与其它精灵的显示前后顺序由此值决定
     */
    protected int zOrder;

    /**
     * 精灵监听器
     */
    protected EventListener listener;

    /**
     * 子精灵列表
     */
    protected Vector children;

    public SpriteGroup()
    {
        super();
        // Sprite leaves visible false, so groups start out shown.
        visible = true;
    }
    /**
     * 设置精灵监听器
     * @param _listener 精灵监听器
     */
    public final void setListener(EventListener _listener)
    {
        listener = _listener;
    }

    /**
     * 处理事件
     * 由发送者发送事件消息
     * @param eventType 事件类型
     * @param eventInfo 事件消息
     * @return 返回处理结果，是一个标识值
     */
    public final int handleEvent(int eventType, int eventInfo)
    {
        // 精灵树本身不处理事件
        return 0;
    }

    public final int getChildCount()
    {
        if (children == null)
        {
            return 0;
        }
        return children.size();
    }

    public final SpriteGroup getChild(int index)
    {
        if (children == null)
        {
            return null;
        }
        return (SpriteGroup)children.elementAt(index);
    }

    /**
     * 添加子结点(精灵)
     * @param node 需要添加的子精灵
     * @return 返回子精灵的索引
     */
    public final int addChild(SpriteGroup node)
    {
        if (children == null)
        {
            children = new Vector();
        }
        // Scans from the end past every child with a smaller zOrder and inserts after the first
        // one that is not smaller, so equal values keep insertion order. Adding 3 to [5, 3, 1]
        // gives [5, 3, 3, 1] and returns 2. Returned indexes shift after later inserts or
        // removals, and changing zOrder after adding does not re-sort.
        int index = children.size() - 1;
        int zOrder = node.zOrder;
        while (index >= 0 && zOrder > ((SpriteGroup)children.elementAt(index)).zOrder)
        {
            --index;
        }
        children.insertElementAt(node, index + 1);
        return index + 1;
    }

    /**
     * 移除子结点(精灵)
     * @param index 需要移除的子结点的索引
     */
    public final void removeChild(int index)
    {
        if (children == null)
        {
            return;
        }
        children.removeElementAt(index);
    }

    /**
     * 更新精灵状态
     * @param currentTime 当前的系统时间
     */
    public void update(long currentTime)
    {
        if (!visible)
        {
            return;
        }
        if (children != null)
        {
            int childCount = children.size();
            for (int i = 0; i < childCount; ++i)
            {
                ((SpriteGroup)children.elementAt(i)).update(currentTime);
            }
        }
    }

    protected void paintSelf(Graphics g)
    {
    }

    /**
     * 渲染精灵
     * @param g Graphics对象，用于渲染
     * @throws NullPointerException 当g为null时抛出此异常
     */
    public final void paint(Graphics g) throws NullPointerException
    {
        if (!visible)
        {
            return;
        }
        if (g == null)
        {
            throw new NullPointerException();
        }
        int oldx = g.getTranslateX();
        int oldy = g.getTranslateY();
        g.translate(x, y);
        int i = 0;
        int k = 0;
        if (children != null)
        {
            k = children.size();
            SpriteGroup sg;
            // Children with a higher zOrder than this node are drawn first, so the node's own
            // content and its lower-zOrder children are painted over them.
            while (i < k)
            {
                sg = ((SpriteGroup)children.elementAt(i));
                if (sg.zOrder > zOrder)
                {
                    sg.paint(g);
                    ++i;
                }
                else
                {
                    break;
                }
            }
        }
        paintSelf(g);
        while (i < k)
        {
            ((SpriteGroup)children.elementAt(i)).paint(g);
            ++i;
        }
        // translate is relative, so moving by the difference to the saved origin undoes both this
        // node's shift and any shift left by paintSelf.
        g.translate(oldx - g.getTranslateX(), oldy - g.getTranslateY());
    }
}
