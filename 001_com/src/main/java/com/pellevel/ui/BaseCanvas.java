/*
 * Shared full-screen base for the splash and game canvases, adding nothing to FullCanvas.
 */
package com.pellevel.ui;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas
{
    /**
     * 全屏画板
     * 业务相关的画板统统从这个类派生
     */
}
