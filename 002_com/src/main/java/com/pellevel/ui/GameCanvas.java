/*
 * Declares an abstract Canvas subclass with no members of its own.
 */
package com.pellevel.ui;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
}
