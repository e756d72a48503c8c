package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API, not served by any registry):
 * a Canvas that takes the whole screen. It holds only what 001_com uses.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
