/*
 * Checks that Exit, reached by wrapping up from the first entry, ends the MIDlet and clears the
 * screen's thread.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

	@Test
	public void exitStopsTheLoopAndEndsTheMidlet() throws Exception {
		Object s = screen();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		press( UP );
		press( FIRE );
		waitFor( "the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet );
		assertNull( get( s, "thread" ) );
		assertNotSame( s, MIDletBridge.getCurrentMIDlet() );
	}
}
