/*
 * Plays keyframe animation over the content entries inherited from Prop. Each row of frames is one
 * sequence: a first int packing a per-tick movement, then pairs of a key and a drawing offset.
 * play selects a row and rewinds it, update advances one tick and moves the sprite, and paintSelf
 * draws the entry and tile of the current key.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;

/**
 * 拼帧动画(AnimatedSprite)属性。
 * 根据指定的顺序每隔若干帧切换一次场景对象
 *
 */
public class AnimatedSprite extends Prop
{

    public int offsetX;
    public int offsetY;

    protected int[][] frames;

    protected int sequenceIndex;

    protected boolean loop;

    protected int[] sequence;

    protected int direction;

    protected int keyIndex;

    protected int frameTime;


    protected boolean finished;

    protected boolean paused;




    /**
     * 设置拼帧关键帧数组
     * @param _frames 拼帧关键帧数组
     */
    public final void setFrames(int[][] _frames)
    {
        frames = _frames;
        play(0, false);
    }

    public final void play(int _sequenceIndex, boolean _loop)
    {
        if (frames == null)
        {
            return;
        }
        direction = 1;
        sequenceIndex = _sequenceIndex;
        loop = _loop;

        sequence = frames[_sequenceIndex];

        // The first int holds two signed 16-bit halves, so 0xFFFE0003 gives offsetX 3 and offsetY
        // -2. These are added to the position on each tick that does not finish the sequence.
        offsetX = (short)(sequence[0] & 0xFFFF);
        offsetY = (short)((sequence[0] >> 16) & 0xFFFF);

        reset();
    }


    private void notifyFinished(int index)
    {
        if (listener != null)
        {
            // 事件类型9：动画播放结束
            listener.handleEvent(9, index);
        }
    }

    /**
     * 更新精灵状态
     * @param currentTime 当前的系统时间
     */
    public final void update(long currentTime)
    {
        // Returning before super.update keeps the children from updating as well.
        if (paused)
        {
            return;
        }

        super.update(currentTime);

        if (finished || sequence == null)
        {
            return;
        }

        if (!advance(direction))
        {
            // At the last key a looping sequence rewinds and still moves this tick. Otherwise it
            // stops, reports event 9 with the sequence index and skips the move.
            if (loop)
            {
                reset();
            }
            else
            {
                finished = true;
                notifyFinished(sequenceIndex);
                return;
            }
        }
        translate(offsetX, offsetY);

    }

    /**
     * Adds the absolute step to frameTime and moves keyIndex by two past each key whose 12-bit
     * duration is used up, carrying the remainder. With a step of 1, a duration of 3 holds a key
     * for three ticks, and a duration of 0 is passed in the same call. Returns false when time
     * runs past the last pair, which starts at sequence.length - 2.
     */
    private boolean advance(int ft)
    {

        if (ft < 0)
        {
            ft = -ft;
        }

        frameTime += ft;

        int k = sequence[keyIndex];


        int dt = k & 0xFFF;
        while (frameTime < 0 || frameTime >= dt)
        {

            if (ft >= 0)
            {
                if (keyIndex < (sequence.length - 2))
                {
                    keyIndex += 2;
                    frameTime -= dt;
                    k = sequence[keyIndex];
                    dt = k & 0xFFF;
                }
                else
                {
                    return false;
                }
            }
            else
            {

                if (keyIndex > 1)
                {
                    keyIndex -= 2;

                    k = sequence[keyIndex];
                    dt = k & 0xFFF;
                    frameTime += dt;
                }
                else
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 把帧动画重置为初始帧
     */
    public final void reset()
    {
        frameTime = 0;
        finished = false;
        if (direction >= 0)
        {
            keyIndex = 1;
        }
        else
        {
            keyIndex = sequence.length - 2;
        }
    }

    /**
     * 暂停帧动画，子节点也随之停止更新
     */
    public final void pause()
    {
        paused = true;
    }

    /**
     * 恢复帧动画播放。
     */
    public final void resume()
    {
        paused = false;
    }

    protected final void paintSelf(Graphics g) throws NullPointerException
    {
        if (content != null)
        {
            int key = 0;
            if (sequence != null)
            {
                // In a key, bits 0-11 are the duration, bits 12-19 the content index (0xFF draws
                // nothing) and bits 20-29 the tile. The next int holds a signed 12-bit x and y, so
                // 0x00FFF005 shifts by 5 and -1. Children painted after this node inherit the
                // shift.
                key = sequence[keyIndex];
                int offset = sequence[keyIndex + 1];
                g.translate(offset << 20 >> 20, offset << 8 >> 20);
            }
            int fi = (key >> 12) & 0xFF;
            if (fi != 0xFF)
            {
                paintObject(g, content[fi], (key >> 20) & 0x3FF);
            }
        }
    }
}
