// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DirectUtils: mirrors through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics( final Graphics g ) {
		return new DirectGraphics() {
			public void drawImage( Image img, int x, int y, int anchor, int manipulation ) {
				int transform = ( manipulation & FLIP_HORIZONTAL ) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
			}
		};
	}
}
