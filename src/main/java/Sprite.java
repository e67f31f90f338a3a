/*
 * Draws one frame from an image whose frames are stacked vertically, height pixels apart. It clips
 * to the frame's box and draws the whole image shifted up by the frame's row. Optional maps send a
 * logical frame to another row and mirror it through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {


	public int width, height;
	public int offsetX, offsetY;
	private Image image;

	private int[] frameMap;
	private boolean[] flipMap;


	public Sprite( Image image, int width, int height, int frameNum ) {
		this.image = image;
		this.width = width;
		this.height = height;
	}
	public void setFrameMaps( int[] frameMap, boolean[] flipMap ) {
		this.frameMap = frameMap;
		this.flipMap = flipMap;
	}
	public void draw( Graphics g, int x, int y, int frame ) {
		drawFrame( g, x, y, frame, false );
	}
	public void drawFrame( Graphics g, int x, int y, int frame, boolean restrictToCurrentClip ){
		x += offsetX;
		y += offsetY;

		boolean flip = false;
		int dy;
		if( frameMap == null )
			dy = frame * height;
		else{
			flip = flipMap[ frame ];
			dy = frameMap[ frame ] * height;
		}

		// restrictToCurrentClip intersects with the existing clip instead of replacing it, so a
		// caller's clip still limits the frame.
		if( restrictToCurrentClip )
			g.clipRect( x, y, width, height );
		else
			g.setClip( x, y, width, height );

		if( flip )    DirectUtils.getDirectGraphics( g ).drawImage( image, x, y - dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );
		else          g.drawImage( image, x, y - dy, Graphics.TOP | Graphics.LEFT );

		
	}
	

}
