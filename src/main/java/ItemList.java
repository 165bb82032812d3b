/*
 * Keeps an ordered list of sprites used as frames, plus a current index into it, so callers can
 * step through the frames and draw the current one. advance moves forward only after a delay
 * counter runs out and wraps to the first frame. retreat steps back at once and wraps to the last
 * frame. setCurrent jumps to a given frame, and draw paints the current sprite with the list's own
 * transform.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList
{
    private Vector items;
    private byte delay;
    private byte current;
    /**
     * Counts advance calls since the last frame change and is compared against delay.
     */
    private byte tick;
    private int transform;
    
    public ItemList(final byte delay) {
        this.items = new Vector();
        this.current = 0;
        this.tick = 0;
        this.delay = delay;
    }
    
    /**
     * Releases every non-null sprite, then empties the list and sets the index back to 0. The tick
     * counter is left as it is.
     */
    public void clear() {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Sprite sprite = (Sprite)this.items.elementAt(i);
                if (sprite != null) {
                    sprite.release();
                }
            }
            this.current = 0;
            this.items.removeAllElements();
        }
    }
    
    /**
     * The list's transform is applied only for this draw and the sprite's own transform is
     * restored. An empty list or a bad index draws nothing.
     */
    public void draw(final Graphics graphics, final Rect rect) {
        try {
            final Sprite sprite = (Sprite)this.items.elementAt(this.current);
            if (sprite == null) {
                return;
            }
            final int ownTransform = sprite.getTransform();
            sprite.setTransform(this.transform);
            sprite.drawTransformed(graphics, rect);
            sprite.setTransform(ownTransform);
        }
        catch (Exception ex) {}
    }
    
    /**
     * An index at or past the end gives null.
     */
    public Sprite get(final int i) {
        if (i < this.items.size()) {
            return (Sprite)this.items.elementAt(i);
        }
        return null;
    }
    
    public void add(final Sprite sprite) {
        this.items.addElement(sprite);
    }
    
    /**
     * Width and height are read from the first sprite, so the list must hold at least one element.
     */
    public int getWidth() {
        return this.get(0).getWidth();
    }
    
    public int getHeight() {
        return this.get(0).getHeight();
    }
    
    public int size() {
        return this.items.size();
    }
    
    public byte getCurrent() {
        return this.current;
    }
    
    public boolean isLast() {
        return this.current == this.items.size() - 1;
    }
    
    public void setTransform(final int transform) {
        this.transform = transform;
    }
    
    public void setCurrent(final int n) {
        // Only the upper bound is checked, and the value is stored as a byte.
        if (n < this.items.size()) {
            this.current = (byte)n;
        }
    }
    
    public void advance() {
        // The tick is compared before it is incremented. With delay 2, the frame changes on every
        // third call (ticks 0, 1, 2). The modulo wraps the index back to 0 after the last frame.
        if (this.tick++ >= this.delay) {
            this.tick = 0;
            ++this.current;
            this.current %= this.items.size();
        }
    }
    
    public void retreat() {
        // Steps back one frame with no delay, wrapping from 0 to the last index.
        --this.current;
        if (this.current < 0) {
            this.current = (byte)(this.items.size() - 1);
        }
    }
}
