/*
 * Draws single frames from a vertically stacked image strip: the constructor loads it and divides
 * its height by the frame count, then both draw methods clip to one cell and shift the strip
 * upward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage {

	private byte offsetX,offsetY;
	public byte frames;
	private Image image;
	
	public short frameWidth,frameHeight;
	
	public AnimatedImage(String imageName, int frames_, int offsetX_, int offsetY_)
	{
		load( imageName, frames_, offsetX_, offsetY_);
		frameWidth = (short) image.getWidth();
		frameHeight = (short)(image.getHeight() / frames_);
	}
	
	// frame from 0 to frames-1
 public final void drawFrame( int frame, Graphics g, int x, int y ){
    g.setClip( x - offsetX, y - offsetY, frameWidth, frameHeight );
    // Anchor 20 is TOP|LEFT; frame 2 with frameHeight 16 shifts the strip up 32 pixels.
    g.drawImage( image, x - offsetX, y - offsetY - frame*frameHeight, 20 );
 }
	
 public final void drawAt(Graphics g, int x, int y)
	{
		g.setClip(x-offsetX, y-offsetY, frameWidth, frameHeight);
		switch(frames)
		{
			case 1:
			{ 
				g.drawImage(image, x-offsetX, y-offsetY, 20);
				return;
			}
			default:
				// With 3 frames, a canvas frameCount of 7 shows cell 1, so the animation loops
				// with the game's frame counter.
				g.drawImage(image, x-offsetX, y-offsetY-(GameCanvas.frameCount% frames)*frameHeight, 20);
		}		
	}
	
	private void load(String imageName, int frames_,  int offsetX_, int offsetY_)
	{
		image = GameCanvas.loadImage(imageName);
		offsetX = (byte)offsetX_;
		offsetY = (byte)offsetY_;
		frames = (byte)frames_;
	}
}
