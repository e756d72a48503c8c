/*
 * Fixed-capacity ring buffer of int events shared by the input callbacks and the game loop. Both
 * put and get lock on the array. putEvent returns false when the buffer is full, and getEvent
 * returns 0 when it is empty, so 0 cannot be told apart as an event.
 */
package com.pellevel.game;

public class EventBuffer
{
    private int[] m_aiBuffer;
    private int m_iOfsPut, m_iOfsGet;
    private int m_iCount;

    public EventBuffer(int bufferSize)
    {
        // A non-positive size falls back to 16 slots.
        if (bufferSize <= 0) bufferSize = 16;
        m_aiBuffer = new int[bufferSize];
        clear();
    }

    public void clear()
    {
        m_iCount = m_iOfsPut = m_iOfsGet = 0;
    }

    public int getEvent()
    {
        synchronized (m_aiBuffer)
        {
            if (m_iCount <= 0) return 0;
            int result = m_aiBuffer[m_iOfsGet++];
            if (m_iOfsGet >= m_aiBuffer.length) m_iOfsGet = 0;
            -- m_iCount;
            return result;
        }
    }

    public boolean putEvent(int event)
    {
        synchronized (m_aiBuffer)
        {
            if (m_iCount >= m_aiBuffer.length) return false;
            m_aiBuffer[m_iOfsPut++] = event;
            if (m_iOfsPut >= m_aiBuffer.length) m_iOfsPut = 0;
            ++ m_iCount;
            return true;
        }
    }
}
