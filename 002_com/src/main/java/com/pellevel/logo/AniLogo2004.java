/*
 * Plays a logo sequence on its own thread: run loads /l/0.png to /l/3.png, paints each centred on
 * black and waits in 100 ms steps. A key press, a pointer press or hiding the canvas cuts the
 * current wait short.
 */
package com.pellevel.logo;

import com.pellevel.ui.MgsCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AniLogo2004 extends MgsCanvas implements Runnable {
	// Logo pictures /l/0.png to /l/3.png are shown one after another
	public int iCurImage = 0;
	public int iCurFrame = 0;
		
	public Image image;
	
	public static void Sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	protected void hideNotify() {
		iCurFrame = 100;
	}

	protected void keyPressed(int keyCode) {
		hideNotify();
	}

	protected void paint(Graphics g){
		Image image = this.image;
		if (image != null) {
			g.setColor(0);
			g.fillRect(0, 0, 1000, 1000);
			g.drawImage(image, getWidth()/2, (getHeight()-image.getHeight())/2, Graphics.HCENTER|Graphics.TOP);
		}
	}

	protected void pointerPressed(int x, int y) {
		hideNotify();
	}

	public void run() {
		do {
			try {
				image = Image.createImage("/l/"+(iCurImage++)+".png");
			} catch(Exception ex){
				// a missing picture is skipped
			}
			if (image != null) {
				repaint();			
				serviceRepaints();
				iCurFrame = 0;
			}
			// Starting from 0 this sleeps nine times, about 900 ms; a missing image leaves
			// iCurFrame above 8, so the wait is one sleep.
			do {
				Sleep(100);
			} while (++iCurFrame <= 8);
			image = null;
		} while (iCurImage < 4);
	}
}
