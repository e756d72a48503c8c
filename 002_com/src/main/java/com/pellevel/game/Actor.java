/*
 * Animates a scenery object from encoded action sequences. changeAction selects a sequence and
 * rewinds it. Each step then advances the frame clock by m_frameStep: a cycled action rewinds at
 * its end, while a non-cycled one is marked complete and sends event 9 instead of moving; in every
 * other case the actor moves by the action's speed. Element 0 of a sequence packs speed X in its
 * low 16 bits and speed Y in its high 16, and frames follow as pairs of a frame code and an offset
 * word. draw reads the current pair, so a sequence must be set before step or draw relies on it.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;

/** 活动物 */
public class Actor extends Senery
{
    /** 移动速度 */
    public int m_speedX, m_speedY;
    /** 每个动作的编码数据 */
    protected int[][] m_actionSequences;
    /** 当前动作队列 */
    protected int[] m_curActionSequence;
    /** 当前动作编号 */
    protected int m_curAction;
    /** 当前动作是否循环 */
    protected boolean m_curActionCycled;
    /** 帧播放速度 */
    protected int m_frameStep;
    /** 当前帧编码位置 */
    protected int m_curFrameIndex, m_curFrameTime;
    /** 当前动作是否已完成 */
    protected boolean m_actionComplete;
    /** 是否暂停动作播放 */
    protected boolean m_paused;

    /**
     * 设置动作队列
     * @param actionSequence 动作队列
     */
    public void setActionSequence(int[] actionSequence)
    {
        m_actionSequences = new int[1][];
        m_actionSequences[0] = actionSequence;
        changeAction(0, false);
    }

    /**
     * 设置各个动作队列
     * @param actionSequences 多个动作队列
     */
    public void setActionSequences(int[][] actionSequences)
    {
        m_actionSequences = actionSequences;
        changeAction(0, false);
    }

    /**
     * 切换当前动作
     * @param actionIndex 动作索引
     * @param cycled 是否循环播放当前动作
     */
    public void changeAction(int actionIndex, boolean cycled)
    {
        if (null == m_actionSequences) return;

        m_frameStep = 1;
        m_curAction = actionIndex;
        m_curActionCycled = cycled;
        m_curActionSequence = m_actionSequences[actionIndex];
        // Casting to short sign-extends each half: a header of 0xFFFE0003 gives speed X 3 and
        // speed Y -2.
        m_speedX = (short)(m_curActionSequence[0] & 0xffff);
        m_speedY = (short)((m_curActionSequence[0] >> 16) & 0xffff);
        rewind();
    }

    /**
     * 取得当前动作的水平移动速度
     */
    public int getCurrentActionSpeedX()
    {
        return (m_curActionSequence[0] << 16) >> 16;
    }

    /**
     * 取得当前动作的垂直移动速度
     */
    public int getCurrentActionSpeedY()
    {
        return m_curActionSequence[0] >> 16;
    }

    /**
     * 动作是否播放完毕
     */
    public boolean isActionComplete()
    {
        return m_actionComplete;
    }

    /**
     * 动作播放完毕
     * @param actionNr 动作编号
     */
    protected void onActionComplete(int actionNr)
    {
        if (null != m_eventHandler)
            m_eventHandler.handleEvent(9, actionNr, 0, this);
    }

    /**
     * 设置帧播放步进
     * @param step 播放步进
     */
    public void setFrameStep(int step)
    {
        m_frameStep = step;
    }

    public void step(long times)
    {
        if (m_paused) return;

        super.step(times);
        if (m_actionComplete || null == m_curActionSequence) return;

        // A false result means playback ran past the last frame, or past the first one when
        // stepping backwards.
        if (!stepFrame(m_frameStep))
        {
            if (!m_curActionCycled)
            {
                m_actionComplete = true;
                onActionComplete(m_curAction);
                return;
            }
            rewind();
        }

        // The move also happens after a cycled rewind, but not on the finishing step of a one-shot
        // action.
        move(m_speedX, m_speedY);
    }

    /**
     * 播放动作的一帧
     * @param step 播放步进
     * @return 是否还有帧可播放（所有帧播放完毕时为假）
     */
    public boolean stepFrame(int step)
    {
        m_curFrameTime += step;
        // The low 12 bits of a frame code are that frame's duration in step units.
        int thisFrameTime = (m_curActionSequence[m_curFrameIndex] & 0xfff);
        // Leftover time carries into the next frame, so one large step can skip several frames.
        // Example with durations 3 and 2 (length 5): starting at index 1, time reaching 3 moves to
        // index 3 with time 0, and time reaching 2 there hits the last pair and returns false.
        while (m_curFrameTime < 0 || m_curFrameTime >= thisFrameTime)
        {
            if (step >= 0)
            {
                if (m_curFrameIndex >= m_curActionSequence.length - 2)
                    return false;
                m_curFrameIndex += 2;
                m_curFrameTime -= thisFrameTime;
                thisFrameTime = (m_curActionSequence[m_curFrameIndex] & 0xfff);
            }
            else
            {
                if (m_curFrameIndex <= 1)
                    return false;
                m_curFrameIndex -= 2;
                thisFrameTime = (m_curActionSequence[m_curFrameIndex] & 0xfff);
                m_curFrameTime += thisFrameTime;
            }
        }

        return true;
    }

    /**
     * 动作重新从头开始
     */
    public void rewind()
    {
        m_curFrameTime = 0;
        m_actionComplete = false;
        // A negative frame step plays backwards, so playback starts at the last frame pair.
        if (m_frameStep >= 0)
        {
            m_curFrameIndex = 1;
        }
        else
        {
            m_curFrameIndex = m_curActionSequence.length - 2;
        }
    }

    /**
     * 暂停动作播放
     */
    public void pause()
    {
        m_paused = true;
    }

    /**
     * 继续动作播放
     */
    public void resume()
    {
        m_paused = false;
    }

    protected void draw(final Graphics g) throws NullPointerException
    {
        if (null == m_presentations) return;

        int frameCode, presIndex, presOfs;
        frameCode = presIndex = presOfs = 0;

        if (null != m_curActionSequence)
        {
            frameCode = m_curActionSequence[m_curFrameIndex];
            presOfs = m_curActionSequence[m_curFrameIndex + 1];
            // The offset word holds a signed 12-bit x in bits 0-11 and a signed 12-bit y in bits
            // 12-23; Control.paint restores the origin after draw returns.
            g.translate((presOfs << 20) >> 20, (presOfs << 8) >> 20);
        }
        // Bits 12-19 of the frame code pick the presentation, with 0xff meaning draw nothing, and
        // bits 20-29 give the cell passed down; with no sequence the code stays 0 and cell 0 of
        // presentation 0 is drawn.
        presIndex = (frameCode >> 12) & 0xff;
        if (presIndex != 0xff)
            drawPresentation(
                g, m_presentations[presIndex], (frameCode >> 20) & 0x3ff);
    }
}
