/*
 * Shows the images /l/0.png to /l/3.png in turn, centred on a black screen, while run sleeps in
 * 200 ms steps counted by state. A key press, a touch or hiding the canvas sets state to 100,
 * which ends the current image after at most one more step. The next image that loads resets state
 * to 0.
 */
package com.pellevel.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.pellevel.ui.BaseCanvas;

public final class SplashScreen extends BaseCanvas
implements Runnable
{
    /**
     * 程序启动画面
     *
     */
    public int state;

    public int frameIndex = 0;

    public Image currentImage;

    public SplashScreen()
    {
        super();
        state = 0;
    }

    private static void sleep(int ms)
    {

        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e) {}
    }

    protected final void hideNotify()
    {
        state = 100;
    }

    protected final void keyPressed(int keyCode)
    {
        hideNotify();
    }

    protected final void paint(Graphics g)
    {

        if (currentImage != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            g.drawImage(currentImage, getWidth() / 2, (getHeight() - currentImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        hideNotify();
    }

    public final void run()
    {
        do
        {
            try
            {
                currentImage = Image.createImage("/l/" + frameIndex++ + ".png");
            }
            catch (Exception e) {}
            if (currentImage != null)
            {
                repaint();
                serviceRepaints();
                state = 0;
            }
            // Starting from 0 this sleeps five times, about one second per image; a missing image
            // does not reset state.
            do
            {
                sleep(200);
            }
            while (++state <= 4);
            currentImage = null;
        }
        while (frameIndex < 4);
    }
}
