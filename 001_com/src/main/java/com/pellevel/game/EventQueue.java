/*
 * Fixed-capacity ring buffer of int events, shared between input callbacks that offer and a loop
 * that polls. Both lock the buffer array, and count tells a full buffer from an empty one when the
 * two indexes meet.
 */
package com.pellevel.game;

public final class EventQueue
{
    /**
     * 事件队列
     *
     */

    private int[] buffer;

    private int writeIndex;

    private int readIndex;

    private int count;

    public EventQueue(int size)
    {
        if (size <= 0)
        {
            // A size of zero or less falls back to 16 slots.
            size = 16;
        }
        buffer = new int[size];
        reset();
    }

    private void reset()
    {
        count = 0;
        writeIndex = 0;
        readIndex = 0;
    }

    /**
     * 从事件队列中读取事件
     * @return 事件队列中的一个事件，如果队列为空则返回0
     */
    public final int poll()
    {
        synchronized (buffer)
        {
            if (count <= 0)
            {
                // 0 doubles as the empty result, so a zero event cannot be told apart from an
                // empty queue.
                return 0;
            }
            int[] buf = buffer;
            int v = buf[readIndex++];
            if (readIndex >= buf.length)
            {
                readIndex = 0;
            }
            --count;
            return v;
        }
    }

    /**
     * 向事件队列中添加事件。
     * @param event 要添加的事件
     * @return 如果返回true则表示事件已经添加到队列中了，返回false则表示队列
     * 已满这笔事件还未添加。
     */
    public final boolean offer(int event)
    {
        synchronized (buffer)
        {
            if (count >= buffer.length)
            {
                // When the buffer is full the new event is dropped and the older ones are kept.
                return false;
            }
            int[] buf = buffer;
            buf[writeIndex++] = event;
            if (writeIndex >= buf.length)
            {
                writeIndex = 0;
            }
            ++count;
            return true;
        }
    }
}
