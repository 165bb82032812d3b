/*
 * Draws one rectangular frame cut from a shared Image. bounds gives the frame's position in the
 * image and its size; drawing narrows the clip to that size at the destination and shifts the
 * image so only the frame shows. The previous clip is saved in static fields shared by every
 * Sprite and restored afterwards. drawTransformed uses the Nokia DirectGraphics extension to
 * mirror the frame when the transform is FLIP_HORIZONTAL; any other value falls back to
 * drawClipped.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    private Image image;
    /**
     * left and top locate the frame inside the image, and width and height give its size.
     */
    Rect bounds;
    private int transform;
    public static final int FLIP_HORIZONTAL=DirectGraphics.FLIP_HORIZONTAL;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipHeight;
    public static int savedClipWidth; 
    public Sprite()
    {
        bounds = new Rect();
        transform=0;
    }

    public void setFrame(Image aImage, short x, short y, short width, short height)
    {
        image = aImage;
        bounds.left = x;
        bounds.top = y;
        bounds.width = width;
        bounds.height = height;
    }

    public static Sprite create(Image aImage, short x, short y, short width, short height)
    {
        Sprite sprite = new Sprite();

        sprite.setFrame(aImage, x, y, width, height);

        return sprite;
    }

    public Image getImage()
    {
        return image;
    }



public void release()
{
// Drops only this reference. The Image itself is released through midlet.removeImage.
image = null;
}

    public void setRect(short x, short y, short width, short height)
    {
        bounds.left = x;
        bounds.top = y;
        bounds.width = width;
        bounds.height = height;
    }

    
    public void drawClipped(Graphics g, int x, int y)
    {
       
        try {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipHeight = g.getClipHeight();
            savedClipWidth = g.getClipWidth();

            // clipRect intersects with the current clip, so a caller's clip, such as the edge
            // strips in Maze.loadSprites, still limits the draw.
            g.clipRect(x, y, bounds.width, bounds.height);

             // The image is offset by the frame origin so that the frame lands at (x, y). For
             // example, a frame at left 72 drawn at x 13 places the image at -59.
             g.drawImage(image, x - bounds.left, y - bounds.top,
                g.TOP | g.LEFT);

            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

        } catch (Exception e) {
            // On any exception the saved clip is restored, so callers keep their clip.
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    public void drawTransformed(Graphics g, Rect position)
    {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipHeight = g.getClipHeight();
        savedClipWidth = g.getClipWidth();

        boolean chosen = false;

        // The horizontal flip mirrors the whole image, so the frame origin is mirrored too. For
        // example, width 200, left 40 and frame width 30 give 130. The original left is restored
        // afterwards.
        short savedLeft = bounds.left;
        switch (transform) {
        case Sprite.FLIP_HORIZONTAL:
        	
        	bounds.left=(short)(image.getWidth()-bounds.left-bounds.width);
            g.clipRect(position.left, position.top,
            		bounds.width, bounds.height);
            DirectGraphics dg=DirectUtils.getDirectGraphics(g);
            g.clipRect(position.left, position.top,
            		bounds.width, bounds.height);
            
            // With the frame origin mirrored, the flipped image still shows the chosen frame at
            // position.
            dg.drawImage(image, position.left - bounds.left, position.top - bounds.top,
                g.TOP | g.LEFT, transform);
            g.clipRect(position.left, position.top,
            		bounds.width, bounds.height);
            dg=null;
            bounds.left = savedLeft;
            chosen = true;
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            
        }

        // Any transform other than FLIP_HORIZONTAL draws unflipped.
        if (!chosen)
        {
            drawClipped(g, position.left, position.top);
            chosen = true;
        }
    }

    public void drawAt(Graphics g, int x, int y)
    {
    	savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipHeight = g.getClipHeight();
        savedClipWidth = g.getClipWidth();

        
        // setClip replaces the caller's clip rather than intersecting it, unlike drawClipped.
        g.setClip(x, y, bounds.width, bounds.height);         
        
        g.drawImage(image, x - bounds.left, y - bounds.top, g.TOP | g.LEFT);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public int getTransform() { return transform; }

    public int getWidth()
    {
        return bounds.width;
    }

    public void setTransform(int transform) { this.transform = transform; }

}
