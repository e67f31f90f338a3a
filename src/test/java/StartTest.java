/*
 * Checks that the midlet starts on GameScreen with the main menu open and its icons loaded, and
 * that readBytes returns length-prefixed blocks whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletShowsTheGameScreenWithTheMainMenuOpen() throws Exception {
		Object screen = GameDriver.screen();
		assertEquals( "GameScreen", screen.getClass().getName() );
		assertEquals( 1, GameDriver.getInt( screen, "state" ) );
		assertEquals( 0, GameDriver.getInt( screen, "menuId" ) );
		assertEquals( "New game", ( (String[])GameDriver.get( screen, "items" ) )[0] );
		assertTrue( GameDriver.get( GameDriver.gameClass( "Images" ), "iconA" ) != null );
	}

	@Test
	public void aBlockIsReadWholeFromAStreamThatGivesItInPieces() throws Exception {
		// Each block is a four-byte big-endian length followed by that many bytes: 3 then 7, 8, 9,
		// then 1 then 5.
		byte[] data = { 0, 0, 0, 3, 7, 8, 9, 0, 0, 0, 1, 5 };
		DataInputStream dis = new DataInputStream( new FilterInputStream( new ByteArrayInputStream( data ) ) {
			public int read( byte[] b, int off, int len ) throws IOException {
				// Giving at most one byte per read means readBytes must keep reading until the
				// whole block has arrived.
				return super.read( b, off, Math.min( len, 1 ) );
			}
		} );
		Object s = GameDriver.screen();
		assertArrayEquals( new byte[]{ 7, 8, 9 }, (byte[])GameDriver.call( s, "readBytes", dis ) );
		assertArrayEquals( new byte[]{ 5 }, (byte[])GameDriver.call( s, "readBytes", dis ) );
	}
}
