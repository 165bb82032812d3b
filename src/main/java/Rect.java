/**
 * Holds a rectangle as short left, top, width and height, and Sprite uses one as its frame inside
 * an image. The no-argument constructor leaves width and height zero.
 */
public class Rect {
	public short height;
	public short width;
	public short left;
	public short top;



	public Rect(short left, short top, short width, short height)
	{
	    this.left = left;
	    this.top = top;
	    this.width = width;
          this.height = height;
	}

	public Rect() {		
		this.top=this.left=0;
	}			


	public void setBounds(short x, short y, short w, short h)
	{
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
	}

    public void setPosition(short x, short y)
	{
		this.left = x;
		this.top = y;
	}
    
}
