/*
 * MIDlet entry point: builds the GameScreen with this MIDlet, shows and starts it on every
 * startApp call, and shuts it down in destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	
	
	static{

		System.gc();
	}
	
	private GameScreen gameScreen = new GameScreen( this );
	public Display display = Display.getDisplay(this);
	
	public void startApp() {
			display.setCurrent( gameScreen );
		
	    	gameScreen.start();
		
	}
	
	public void pauseApp() { }
	
	public void destroyApp( boolean unconditional ) {
		
    	gameScreen.shutdown();
	}


}
