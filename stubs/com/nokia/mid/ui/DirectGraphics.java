package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which the phone supplies. The horizontal
 * flip (0x2000) mirrors the whole image through MIDP 2.0's drawRegion; any other manipulation
 * draws the image as it is.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
