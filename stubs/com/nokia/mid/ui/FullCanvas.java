/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a small working
 * replacement on MIDP 2. It is a Canvas that asks for the whole screen, so the soft keys reach
 * keyPressed as ordinary key codes (-6 and -7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
