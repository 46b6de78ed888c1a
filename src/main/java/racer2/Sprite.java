package racer2;

import engine.MenuScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite backed by an Image used as a sprite sheet; each cell of the sheet is a frame.
 */

public final class Sprite {

	int frameHeight=0;
	int frameWidth=0;
	int x=0;
	int y=0;
    private Image image=null;
    private int[] frames=null;
    private int frame=0;
    private int columns=0;
    private int rows=0;
    private int anchorX=0;
    private int anchorY=0;
    
    public final int getFrameHeight(){
    	return frameHeight;
    }

    public final int getFrameWidth(){
    	return frameWidth;
    }

        public final void setPosition(int x, int y){
    	this.x=x;
    	this.y=y;
    }

	/**
	 * Constructs the Sprite using Image as underlying content. The width
     * and height of the image are used for the width and height of the sprite,
     * so there is a single frame.
     * 
	 * @param image - an Image to use as the content of the sprite. 
	 * @throws NullPointerException
	 */
	public Sprite(Image image) throws NullPointerException{
		this(image, image.getWidth(), image.getHeight());
	}

	/**
	 * Constructs the Sprite using Image as underlying content. The width and height
     * provided are used for the frame width and height.
     * 
	 * @param image - an Image to use as the content of the sprite.
	 * @param width - the width of the frames
	 * @param height - the height of the frames 
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public Sprite(Image image, int width, int height) throws NullPointerException, IllegalArgumentException{
		this.setImage(image, width, height);
	}

	/**
	 * @return the number of frames in the image
	 */
	public final int getFrameCount() {
		return columns * rows;
	}

	/**
	 * Paints the current frame with its top left corner at the sprite position.
	 * @param graphics - the Graphics context to render into 
	 * @throws NullPointerException
	 */
	public final void paint(Graphics graphics) throws NullPointerException {
		// Frame index maps to a sheet cell row-major: index % columns is the column, index /
		// columns the row.
		MenuScreen.drawSprite(graphics, image, (this.frames[this.frame]%this.columns)*frameWidth, (this.frames[this.frame]/this.columns)*frameHeight, frameWidth, frameHeight, x, y, 20);
	}

	public final void setFrame(int frame){
		// Only indices into the frame sequence are accepted, not raw sheet cells.
		if(frame<0 || frame>=frames.length)throw new IndexOutOfBoundsException();
		this.frame=frame;
	}
	
	 private void setFrames(int[] newFrames) throws ArrayIndexOutOfBoundsException{

			int i;

			if (newFrames != null) {
				for (i = 0; i < newFrames.length; i++) {
					if (newFrames[i] < 0 || newFrames[i] >= columns * rows)
						throw new ArrayIndexOutOfBoundsException();
				}

				// An empty sequence passes the loop with i at 0 and is rejected here.
				if (i < 1) {
					throw new IllegalArgumentException();
				} else {
					this.frames = newFrames;
				}
			} else {
				// The default sequence is every cell in order, so frame n draws cell n.
				frames = new int[getFrameCount()];
				for(i = 0; i < frames.length; i++)
					frames[i] = i;
			}
			frame = 0;
		}

	private void setImage(Image image, int width, int height) throws NullPointerException, IllegalArgumentException {

		// The image must split exactly into whole frames; a zero size would also divide by zero.
		if (height<1 || width<1 || 
				image.getWidth() % width != 0 ||
				image.getHeight() % height != 0)
			throw new IllegalArgumentException();
		columns = image.getWidth() / width;
		rows = image.getHeight() / height;
		frameWidth = width;
		frameHeight = height;

		// An existing sequence is kept unless the new sheet is too small for its length.
		if (frames == null || columns * rows < frames.length)
			setFrames(null);
		this.image = image;
	}

	public final void setAnchoredPosition(int x, int y){
		this.x=x-anchorX;
		this.y=y-anchorY;
	}

}
