package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which the phone supplies: only the member
 * the game calls, done with plain MIDP 2.0.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
