// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas: a MIDP 2.0 Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode( true );
	}
}
