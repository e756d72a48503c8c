/*
 * Abstract Canvas base adding nothing; AniLogo2004 extends it to draw the logo.
 */
package com.pellevel.ui;

import javax.microedition.lcdui.Canvas;

public abstract class MgsCanvas extends Canvas {
}
