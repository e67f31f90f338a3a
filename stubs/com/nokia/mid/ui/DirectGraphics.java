// Stand-in for the phone's Nokia UI API interface com.nokia.mid.ui.DirectGraphics: the mirrored image draw only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	void drawImage( Image img, int x, int y, int anchor, int manipulation );
}
