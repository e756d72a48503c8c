package com.pellevel.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Container that keeps its children sorted by descending Z and forwards events to an external
 * handler.
 */
public class Control extends Layer implements EventHandler
{
    /** 控件Z值（控件优先级） */
    protected int m_z;
    /** 消息转发器 */
    protected EventHandler m_eventHandler;
	/** 下属控件 */
	protected Vector m_children;

    public Control()
    {
    	// Layer leaves m_visible false; controls start visible.
    	m_visible = true;
    }

    /**
     * 取得控件的Z值
     */
    public final int getZ()
    {
        return m_z;
    }
    
    /**
     * 设置Z值
     * @param z 控件Z值
     */
    public void setZ(int z)
    {
        m_z = z;
    }
    
    /**
     * 设置控件大小
     * @param width 控件宽
     * @param height 控件高
     */
    public void setExtent(int width, int height)
    {
        m_width = width;
        m_height = height;
    }

    /**
     * 取得消息事件转发器
     */
    public final EventHandler getEventHandler()
    {
        return m_eventHandler;
    }
    
    /**
     * 设置消息事件转发器
     * @param handler 消息事件转发器
     */
    public void setEventHandler(EventHandler handler)
    {
        m_eventHandler = handler;
    }
    
    /**
     * 把事件分发交由容器或外部事件处理
     * @param type 事件类型
     * @param arg1 事件参数#1
     * @param arg2 事件参数#2
     * @param refObj 事件参照物<br>针对事件类型而有所区别，
     * 默认为事件发送者
     * @return 事件处理结果<br>
     * 返回值将会传递给事件发送者
     */
    public int notifyEvent(int type, int arg1, int arg2, Object refObj)
    {
        if (null != m_eventHandler) {
            // A null refObj is replaced by this control. Without a handler the result is 0.
            return m_eventHandler.handleEvent(
                type, arg1, arg2, null == refObj ? this : refObj);
        }
        return 0;
    }
    
    /**
     * 事件处理器
     * @param type 事件类型
     * @param arg1 事件参数#1
     * @param arg2 事件参数#2
     * @param refObj 事件参照物<br>针对事件类型而有所区别，
     * 默认为事件发送者
     * @return 事件处理结果<br>
     * 返回值将会传递给事件发送者
     */
    public int handleEvent(int type, int arg1, int arg2, Object refObj)
    {
        // The default handles nothing and returns 0; subclasses override it.
        return 0;
    }

    /**
     * 取得下属控件数量
     */
    public int numberOfChild()
    {
    	return null == m_children ? 0 : m_children.size();
    }
    
    /**
     * 取得下属控件引用
     * @param index 下属控件索引
     * @return 控件引用<br>
     * 无下属控件时返回空
     */
    public Control getChild(int index)
    {
    	// When children exist, an out-of-range index throws from Vector.
    	return null == m_children ? 
    			null : (Control)m_children.elementAt(index);
    }
    
    /**
     * 添加下属控件<br>
     * 控件按已设定的Z值放到对应的层次
     * @param child 下属控件
     * @return 下属控件索引
     */
    public int addChild(Control child)
    {
    	if (null == m_children) {
    		m_children = new Vector();
    	}
    	int z = child.getZ();
    	// Scans from the end for the last child whose Z is not below the new one, so equal Z keeps
    	// insertion order. With Zs 5,3,3, a new 3 goes to index 3 and a new 4 to index 1.
    	int i = m_children.size() - 1;
    	for (; i >= 0; --i) {
    		if (z <= ((Control)m_children.elementAt(i)).getZ())
    			break;
    	}
    	m_children.insertElementAt(child, i + 1);
    	return i + 1;
    }
    
    /**
     * 从控件下属列表中移除控件
     * @param child 要移除的控件
     */
    public void removeChild(Object child)
    {
    	if (null == m_children) return;
        m_children.removeElement(child);
    }
    
    /**
     * 从控件下属列表中移除控件
     * @param index 要移除的控件索引
     */
    public void removeChild(int index)
    {
    	if (null == m_children) return;
        m_children.removeElementAt(index);
    }
    
    /**
     * 框架调用控件
     * @param times 当前时间
     */
    public void step(long times)
    {
    	// An invisible control does not step its children either.
    	if (!m_visible) return;
    	if (null != m_children) {
    		// The count is fixed before the loop, so children added during a step wait for the
    		// next one.
    		for (int i = 0, len = m_children.size(); i < len; ++i) {
    			((Control)m_children.elementAt(i)).step(times);
    		}
    	}
    }
    
    /**
     * 绘图
     * @param g 绘图上下文环境
     */
    protected void draw(final Graphics g)
    {
    }
    
    /**
     * 绘制控件<br>
     * 先绘制Z值大于自身的下属控件，再绘制自身，
     * 最后绘制其余下属控件
     * @param g 绘图上下文环境
     */
    public void paint(Graphics g) throws NullPointerException
    {
    	if (!m_visible) return;
    	if (null == g) throw new NullPointerException();
    	
    	// The saved translation is restored at the end by a relative translate. This undoes shifts
    	// left behind by draw, such as an Actor's frame offset.
    	int x = g.getTranslateX(), y = g.getTranslateY();
    	g.translate(m_x, m_y);
    	
    	int s = 0;
    	int len = 0;
    	if (null != m_children) {
    		len = m_children.size();
    		for (; s < len; ++s) {
    			Control child = (Control)m_children.elementAt(s);
    			// Children are in descending Z, so those above this control's Z paint first and
    			// end up beneath it.
    			if (child.getZ() <= m_z) break;
    			child.paint(g);
    		}
    	}
    	draw(g);
    	for (int i = s; i < len; ++i)
    		((Control)m_children.elementAt(i)).paint(g);
    	
    	g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }
}
