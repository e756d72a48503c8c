/*
 * Abstract game canvas that owns the main loop. run stores the view size, creates a 16-slot event
 * buffer, calls init and shows the canvas. Then, until endGame, it drains queued input, calls
 * step, updates the per-second frame count and sleeps out the rest of the frame. Key and pointer
 * callbacks only pack their data into an int and queue it, so handleEvent runs on the loop's
 * thread. Static helpers cover sleeping, image loading, rectangle tests, clamping and random
 * numbers.
 */
package com.pellevel.game;

import com.pellevel.ui.GameCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * 游戏
 */
public abstract class Game extends GameCanvas implements EventHandler
{
	protected EventBuffer m_eventBuffer;
	/** 设置的帧率<br>
	 * 该值代表游戏运行速度 */
	protected int m_frameRate;
	/** 两帧间隔时间 */
	protected int m_frameLasts;
	/** 实际的帧率 */
	protected int m_fps;
	/** 游戏是否已结束 */
	protected boolean m_gameEnded;
	public Display m_display;
	/** 游戏画面宽高 */
	public int m_viewWidth, m_viewHeight;

	/** 随机数生成器 */
	public final static Random rand = new Random(System.currentTimeMillis());

	protected abstract void step(long times);
	
	public abstract void pause();
	
	public abstract void resume();
	
	/**
	 * 程序是否处于自动运行状态
	 * @return true|false
	 */
	public abstract boolean isAutoRunning();
	
	protected void init() throws IOException
	{
	}
	
	public void endGame()
	{
		m_gameEnded = true;
	}

	/** 游戏被按下确定键事件参数 */
	public final static int ENTER 	   = 101;
	/** 游戏被按下返回键事件参数 */
	public final static int BACK	   = 102;

    protected int[][] m_keySchemas;
    protected int[] m_keyValues;

    public int makeEvent(int type, int x, int y)
    {
        // Type goes in bits 0-7, x in bits 8-19 and y in bits 20-31, each truncated to 12 bits; a
        // key code of -5 is stored as 0xffb and comes back as -5 through the sign-extending shifts
        // in handlePendingEvents. Types 1 to 5 keep the packed value nonzero, which getEvent needs
        // because it uses 0 to mean empty.
        return (type & 0xff) | ((x & 0xfff) << 8) | ((y & 0xfff) << 20);
    }
    
    /**
     * 设置帧率
     * @param frameRate
     */
    public void setFrameRate(int frameRate)
    {
    	m_frameRate = frameRate;
        // m_frameLasts is the frame length in milliseconds, 1000000 / frameRate, so 25000 gives 40
        // ms; a negative rate gives 10 ms and the loop stops calling step, and 0 gives no sleep at
        // all.
        m_frameLasts = frameRate < 0 ? 10 :
        	(frameRate == 0 ? 0 : (1000000 / m_frameRate));
    }
    
    /**
     * 取得帧率
     * @return
     */
    public int getFrameRate()
    {
    	return m_frameRate;
    }

    public int getFPS()
    {
    	return m_fps;
    }

    protected final void handlePendingEvents()
    {
        // Draining stops once endGame is called, leaving any later events queued.
        for (int ev, _x, _y, type; !m_gameEnded &&
	            (ev = m_eventBuffer.getEvent()) != 0;)
        {
            type = ev & 0xff; _x = ((ev << 12) >> 20); _y = (ev >> 20);
            handleEvent(type, _x, _y, this);
        }
    }

    /**
     * 运行游戏
     * @param display
     * @param width
     * @param height
     * @throws IOException
     */
    public void run(Display display, int width, int height) throws IOException
    {
    	long currentTime, lastTime, lastFPSTime;
    	int sleepTime, frameCount;
    	
        m_viewWidth = width;
        m_viewHeight = height;
        m_eventBuffer = new EventBuffer(16);
        init();
        display.setCurrent(this);
        lastTime = currentTime = System.currentTimeMillis();
        lastFPSTime = lastTime;
        frameCount = 0;
    	
		while (!m_gameEnded) {
			handlePendingEvents();
			if (m_frameRate >= 0) {
				// step receives the time this frame was scheduled to start, not the current time.
				step(lastTime);
				++frameCount;
			}
			currentTime = System.currentTimeMillis();
			if (currentTime - lastFPSTime >= 1000) {
				m_fps = frameCount;
                frameCount = 0;
	        	lastFPSTime = currentTime;
	        }
			// Sleep only for what remains of the frame, clamped to 0..m_frameLasts: with 40 ms
			// frames and a 15 ms step, 25 ms remain. lastTime then becomes the next frame's
			// planned start.
			sleepTime = m_frameLasts - (int)(currentTime - lastTime);
	        if (sleepTime < 0) sleepTime = 0;
            else if (sleepTime > m_frameLasts) {
                sleepTime = m_frameLasts;
            }
            lastTime = currentTime + sleepTime;
            // Long waits are cut into 50 ms slices with event drains in between, so input is not
            // held back for a whole slow frame.
            while (sleepTime > 50) {
                sleep(50);
                sleepTime -= 50;
                handlePendingEvents();
            }
	        sleep(sleepTime);
		}
    }

    protected void keyPressed(int keyCode)
    {
        m_eventBuffer.putEvent(makeEvent(1, keyCode, 0));
    }

    protected void keyReleased(int keyCode)
    {
        m_eventBuffer.putEvent(makeEvent(2, keyCode, 0));
    }

    protected void pointerPressed(int x, int y)
    {
        m_eventBuffer.putEvent(makeEvent(3, x, y));
    }

    protected void pointerDragged(int x, int y)
    {
        m_eventBuffer.putEvent(makeEvent(5, x, y));
    }

    protected void pointerReleased(int x, int y)
    {
        m_eventBuffer.putEvent(makeEvent(4, x, y));
    }

    protected void hideNotify()
    {
        if (isAutoRunning()) pause();
    }
 
    public static final void sleep(int milliseconds)
    {
        try {Thread.sleep(milliseconds);} catch (InterruptedException e) {}
    }

    public final static Image loadImage(String fileName)
    {
        try
        {
            // Names without a leading slash are looked up under /res/; a load failure is printed
            // and yields null.
            if (fileName.charAt(0) != '/')
            	fileName = "/res/" + fileName;
            return Image.createImage(fileName);
        }
        catch (IOException e)
        {
            System.out.println("Can't load image \"" +
                fileName + "\"");
        }
        return null;
    }

    /**
     * 检查两个矩形是否相交
     * @return 相交则为真
     */
    public final static boolean isRectIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 + w1 > x2 && x2 + w2 > x1 &&
                y1 + h1 > y2 && y2 + h2 > y1;
    }

    public final static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public final static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public final static int abs(int a)
    {
        return a > 0 ? a : -a;
    }

    /**
     * Length of the vector (dx, dy), rounded down.
     */
    public final static int distance(int dx, int dy)
    {
        // Squaring in double avoids int overflow for large deltas.
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }

    public final static int offsetInRange(int val, int offset, int min, int max)
    {
        return max(min, min(val + offset, max));
    }

    /**
     * 取随机数
     * @param min 范围下限
     * @param max 范围上限
     * @return 随机数
     */
    public final static int rand(int min, int max)
    {
        if (min == max) return min;
        // Masking the sign bit keeps the remainder non-negative, so rand(2, 5) yields 2, 3 or 4.
        return min + (rand.nextInt() & 0x7fffffff) % (max - min);
    }
    
    /**
     * 设置按键匹配表
     * @param keySchemas 输入按键
     * @param keyValues 输入按键对应的预设值
     */
    public final void setKeyMap(int[][] keySchemas, int[] keyValues)
    {
        m_keySchemas = keySchemas;
        m_keyValues = keyValues;
    }

    /**
     * 把输入按键映射到预设按键
     * @param keyCode 输入按键
     * @return 预设按键
     */
    public int mapKeyCode(int keyCode)
    {
        if (null == m_keySchemas || null == m_keyValues) return keyCode;
        boolean first = true;
        int gameAct = getGameAction(keyCode);
        for (;;)
        {
            for (int i = 0; i < m_keySchemas.length; ++ i)
            {
                int[] codes = m_keySchemas[i];
                for (int j = 0; j < codes.length; ++ j)
                {
                    // Each row of m_keySchemas is one key layout, and a match in column j maps to
                    // m_keyValues[j]; zero entries never match.
                    if (codes[j] != 0 && codes[j] == keyCode)
                        return m_keyValues[j];
                }
            }
            // A positive key code gets one search only. A non-positive code that found nothing is
            // retried once with its game action if that action is positive, and is otherwise
            // returned unchanged.
            if (!first || keyCode > 0) break;
            first = false;
            if (gameAct <= 0) break;
            keyCode = gameAct;
        }
        return keyCode;
    }
}
