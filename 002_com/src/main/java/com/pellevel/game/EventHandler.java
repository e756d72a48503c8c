/*
 * Callback receiving a typed event, two int arguments and a reference object.
 */
package com.pellevel.game;

public interface EventHandler
{
	int handleEvent(int type, int arg1, int arg2, Object refObj);
}
