/*
 * Runs a fixed-rate game loop on the caller's thread and feeds it input. Key and pointer callbacks
 * pack each event into one int and offer it to an EventQueue, and runLoop drains the queue through
 * handleEvent before each update and between sleep slices. runLoop creates the queue, calls init
 * and shows the canvas, so it must be running before input arrives. setFps sets the frame delay
 * beforehand, and stopped ends the loop.
 */
package com.pellevel.game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;

import com.pellevel.ui.BaseCanvas;

/**
 * 游戏画板，所有游戏场景都继承自此游戏画板
 *
 */

public abstract class GameCanvas extends BaseCanvas
implements EventListener
{
    /**
     * 游戏画板
     */

    protected EventQueue queue;
    protected int fps;
    protected int frameDelayMs;
    public boolean stopped;

    /**
     * 更新游戏状态。由主循环自动调用，不用手工调用
     * @param currentTime 当前的系统时间
     */
    protected abstract void update(long currentTime);

    /**
     * 初始化一些游戏数据
     * @throws IOException
     */
    protected void init() throws IOException
    {
    }

    /**
     * 把输入事件打包成一个整数
     * 事件类型：1按键按下，2按键释放，3触摸按下，4触摸释放，5触摸拖动
     */
    private static int packKey(int type, int first, int second)
    {
        // The type goes in bits 0-7, the first value in bits 8-19 and the second in bits 20-31, so
        // pointerPressed(10, 20) packs to 3 | 10 << 8 | 20 << 20. The type is never 0, so no
        // packed event equals the empty-queue result.
        return (type & 0xFF) | ((first & 0xFFF) << 8) | ((second & 0xFFF) << 20);
    }

    public final void setFps(int _fps)
    {
        fps = _fps;
        // A negative rate gives a delay of 10 and makes runLoop skip update, and 0 runs frames
        // back to back. Otherwise the delay is 1000000 divided by the rate, so 7000 gives 142.
        frameDelayMs = (_fps < 0)
                       ? 10 : ((_fps == 0) ? 0 : (1000000 / _fps));
    }

    private void dispatchEvents()
    {
        while (!stopped)
        {
            int ev = queue.poll();
            if (ev == 0)
            {
                break;
            }
            // A key passes bits 8-19, sign-extended; a touch passes x in bits 0-11 and y in 12-23.
            handleEvent(ev & 0xFF, (ev & 0xFF) < 3 ? ev << 12 >> 20 : ev >>> 8);
        }
    }

    public final void runLoop(Display display, int physicsWidth, int physicsHeight)
    throws IOException
    {
        queue = new EventQueue(16);

        init();
        display.setCurrent(this);
        long ts = System.currentTimeMillis();
        while (!stopped)
        {
            dispatchEvents();
            if (fps >= 0)
            {
                update(ts);
            }
            long now = System.currentTimeMillis();
            // delay is what remains of the frame after the time spent since ts, clamped to
            // 0..frameDelayMs. With 142 and 30 elapsed it is 112, ts becomes the next frame's
            // time, and the wait is split into 50, 50 and 12 with events drained between slices.
            int delay = frameDelayMs - (int)(now - ts);
            if (delay < 0)
            {
                delay = 0;
            }
            else if (delay > frameDelayMs)
            {
                delay = frameDelayMs;
            }
            ts = now + delay;
            while (delay > 50)
            {
                sleep(50);
                delay -= 50;
                dispatchEvents();
            }
            sleep(delay);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        queue.offer(packKey(1, keyCode, 0));
    }

    protected final void keyReleased(int keyCode)
    {
        queue.offer(packKey(2, keyCode, 0));
    }

    protected final void pointerPressed(int x, int y)
    {
        queue.offer(packKey(3, x, y));
    }

    protected final void pointerDragged(int x, int y)
    {
        queue.offer(packKey(5, x, y));
    }

    protected final void pointerReleased(int x, int y)
    {
        queue.offer(packKey(4, x, y));
    }

    protected final void hideNotify()
    {
    }
    
    private static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ie) {}
    }

    public final static Random random = new Random(System.currentTimeMillis());

    /**
     * 生成fromIncl到toExcl之间的随机数
     * @param fromIncl 包括此值在内的下界
     * @param toExcl 此值除外的上界
     * @return 生成的随机整数
     */
    public static final int randomInt(int fromIncl, int toExcl)
    {
        if (fromIncl == toExcl)
        {
            return fromIncl;
        }

        // Masking the sign bit keeps n non-negative, so randomInt(3, 7) yields 3 + n % 4, a value
        // from 3 to 6.
        int n = random.nextInt() & Integer.MAX_VALUE;
        return fromIncl + n % (toExcl - fromIncl);
    }

    /**
     * 事件监听，由系统自动调用，不用手工调用
     * @param eventType 事件类型
     * @param eventInfo 事件消息
     * @return 返回处理结果，是一个标识值
     */
    public abstract int handleEvent(int eventType, int eventInfo);
}
