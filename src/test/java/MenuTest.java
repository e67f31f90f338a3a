/*
 * Drives menus, dialogs, soft keys and text drawing through key presses on the running game,
 * checking reflected fields and painted pixels against the expected values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends GameDriver {

	private static Object mainMenu() throws Exception {
		Object s = screen();
		call( s, "showMainMenu" );
		return s;
	}

	/**
	 * Presses down until the entry is selected, then fire.
	 */
	private static void choose( Object s, int index ) throws Exception {
		while( getInt( s, "selectedIndex" ) != index )
			press( DOWN );
		press( FIRE );
	}

	@Test
	public void theMainMenuWrapsAndMarksTheSelectedItem() throws Exception {
		Object s = mainMenu();
		// Up from entry 0 wraps to entry 4, and down wraps back to 0.
		press( UP );
		assertEquals( 4, getInt( s, "selectedIndex" ) );
		press( DOWN );
		assertEquals( 0, getInt( s, "selectedIndex" ) );
		press( DOWN );
		assertEquals( 1, getInt( s, "selectedIndex" ) );

		// setItem for the selected index 1 hands wave to the font; any other index clears it.
		call( s, "setItem", 0, 1 );
		assertSame( get( s, "wave" ), get( get( s, "font" ), "offsetsY" ) );
		call( s, "setItem", 0, 2 );
		assertNull( get( get( s, "font" ), "offsetsY" ) );
		int[] box = (int[])call( s, "itemBounds", 1, Graphics.HCENTER );
		// The highlight's corner, computed as paintScene does on a 176 by 220 screen.
		int x = ( 176 - getInt( s, "menuWidth" ) >> 1 ) + box[0] - 3;
		int y = ( 220 - getInt( s, "menuTotal" ) >> 1 ) + box[1] - 2;
		int[] rgb = new int[1];
		paint().getRGB( rgb, 0, 1, x, y, 1, 1 );
		assertEquals( 0x6080ff, rgb[0] & 0xffffff );
	}

	@Test
	public void theSoundSettingTogglesItsLabelIsSavedAndMutesTheClicks() throws Exception {
		Object s = mainMenu();
		press( DOWN );
		// The down press plays the click sound.
		assertEquals( 0, getInt( s, "currentSoundIndex" ) );
		assertTrue( (Boolean)get( s, "soundPlaying" ) );
		choose( s, 2 );
		assertEquals( "Sound off", ( (String[])get( s, "items" ) )[2] );
		assertEquals( 2, getInt( s, "selectedIndex" ) );
		// The record's second byte is 0 after sound is turned off, and the next press plays
		// nothing.
		assertEquals( 0, ( (byte[])call( s, "loadRecord", 0 ) )[1] );
		press( DOWN );
		assertFalse( (Boolean)get( s, "soundPlaying" ) );

		set( s, "soundEnabled", 255 );
		// load must restore soundEnabled from the record over the 255 set just before.
		call( s, "load" );
		assertEquals( "restored from the record", 0, getInt( s, "soundEnabled" ) );
		choose( mainMenu(), 2 );
		assertEquals( "Sound on", ( (String[])get( s, "items" ) )[2] );
		assertEquals( 255, getInt( s, "soundEnabled" ) );
	}

	@Test
	public void helpScrollsWithinItsTextAndClosesByFireOrBack() throws Exception {
		Object s = mainMenu();
		choose( s, 3 );
		assertEquals( 2, getInt( s, "state" ) );
		// scrollFlags 2 means the text can scroll further down; each down press moves it 16
		// pixels.
		assertEquals( 2, call( s, "scrollFlags" ) );
		boolean icon = false;
		int[] rgb = new int[176 * 220];
		for( int offset = 16; ( (Integer)call( s, "scrollFlags" ) & 2 ) != 0; offset += 16 ){
			paint().getRGB( rgb, 0, 176, 0, 0, 176, 220 );
			for( int p : rgb )
				icon |= ( p & 0xffffff ) == 0x40e0e0;
			press( DOWN );
			assertEquals( offset, getInt( s, "scrollOffset" ) );
		}
		assertTrue( "icon A drawn", icon );
		int end = getInt( s, "scrollOffset" );
		press( DOWN );
		// At the end of the text a further press does not scroll.
		assertEquals( end, getInt( s, "scrollOffset" ) );
		holdUntil( UP, "the top of the text", () -> getInt( s, "scrollOffset" ) == 0 );
		press( FIRE );
		assertEquals( 1, getInt( s, "state" ) );

		choose( s, 3 );
		// rightItem 2 is the dialog's back item, so the right soft key closes the dialog.
		assertEquals( 2, getInt( s, "rightItem" ) );
		press( SOFT_RIGHT );
		assertEquals( 1, getInt( s, "state" ) );
	}

	private static int[] drawnText( Object s, int[] layout, int from, int fontSize ) throws Exception {
		Image image = Image.createImage( 100, 60 );
		Graphics g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, 100, 60 );
		g.setFont( Font.getFont( 0, 0, fontSize ) );
		// Draws "ab<brk>cd" from the layout layoutText filled, starting at the given slot.
		call( s, "drawText", g, get( s, "font" ), "ab<brk>cd", layout, from, 0, 0 );
		int[] rgb = new int[100 * 60];
		image.getRGB( rgb, 0, 100, 0, 0, 100, 60 );
		return rgb;
	}

	@Test
	public void textIsDrawnInTheRenderersFontFromTheGivenLineToTheEndOfAFullLayout() throws Exception {
		Object s = screen();
		int[] layout = new int[2 + 4 * 2];
		call( s, "layoutText", get( s, "font" ), "ab<brk>cd", 100, layout, 0 );
		int[] all = drawnText( s, layout, 1, Font.SIZE_SMALL );
		// The Graphics font must not change the result, since the renderer's own font draws the
		// text.
		assertTrue( Arrays.equals( all, drawnText( s, layout, 1, Font.SIZE_LARGE ) ) );
		int[] second = drawnText( s, layout, 5, Font.SIZE_SMALL );
		int firstLine = 100 * getInt( get( s, "font" ), "fontHeight" );
		// Starting from 5 instead of 1 changes only the first line's rows; the rows below must
		// match.
		assertFalse( Arrays.equals( Arrays.copyOf( all, firstLine ), Arrays.copyOf( second, firstLine ) ) );
		assertTrue( Arrays.equals( Arrays.copyOfRange( all, firstLine, all.length ), Arrays.copyOfRange( second, firstLine, all.length ) ) );
	}

	@Test
	public void eachScreenHasItsSoftKeysAndTheLeftOneSelects() throws Exception {
		Object s = mainMenu();
		// The main menu has select on the left and nothing on the right; the intro has no soft
		// keys and play has pause.
		assertEquals( 0, getInt( s, "leftItem" ) );
		assertEquals( -1, getInt( s, "rightItem" ) );
		press( SOFT_LEFT );
		waitFor( "the intro", () -> getInt( s, "screen" ) == 1 );
		assertEquals( -1, getInt( s, "leftItem" ) );
		press( FIRE );
		assertEquals( 3, getInt( s, "leftItem" ) );
	}

	@Test
	public void thePauseMenuResumesRestartsOrLeavesAndOpensWhenHidden() throws Exception {
		Object s = screen();
		play( 0, 1, 1 );
		press( SOFT_LEFT );
		// The left soft key opens pause menu 1 with a back item; fire resumes and the right soft
		// key backs out.
		assertEquals( 1, getInt( s, "menuId" ) );
		assertEquals( 1, getInt( s, "state" ) );
		assertEquals( 1, getInt( s, "rightItem" ) );
		press( FIRE );
		assertEquals( 0, getInt( s, "state" ) );
		press( SOFT_LEFT );
		press( SOFT_RIGHT );
		assertEquals( 0, getInt( s, "state" ) );

		press( SOFT_LEFT );
		choose( s, 1 );
		// Restart returns to the intro; the main menu entry goes to menu 0 on screen 0.
		assertEquals( 1, getInt( s, "screen" ) );
		press( FIRE );
		press( SOFT_LEFT );
		choose( s, 2 );
		assertEquals( 0, getInt( s, "menuId" ) );
		assertEquals( 0, getInt( s, "screen" ) );

		play( 0, 1, 1 );
		// Hiding during play opens the pause menu and drops the sound; showing sets lastTime anew.
		call( s, "hideNotify" );
		assertEquals( 1, getInt( s, "menuId" ) );
		assertNull( get( s, "currentSound" ) );
		set( s, "lastTime", 0L );
		call( s, "showNotify" );
		assertTrue( (Long)get( s, "lastTime" ) > 0 );
	}

	@Test
	public void theCheatChainSkipsTheLevelAndContinueStartsWhereItWasLeft() throws Exception {
		Object s = screen();
		play( 0, 1, 1 );
		// The digits 1 9 7 3 skip to level 1, which continue then starts again.
		for( int key : new int[]{ '1', '9', '7', '3' } )
			press( key );
		waitFor( "the next level", () -> getInt( s, "screen" ) == 1 && getInt( s, "level" ) == 1 );
		choose( mainMenu(), 1 );
		waitFor( "the saved level", () -> getInt( s, "screen" ) == 1 && getInt( s, "level" ) == 1 );
	}
}
