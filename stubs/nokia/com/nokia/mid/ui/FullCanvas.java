/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain lcdui Canvas that
 * takes the whole screen, and nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
