/*
 * Drives the running game through GameDriver helpers that reach fields and methods by name, and
 * checks the first level's tiles, movement, pushing, ice, hazards, dialogs, saving and camera.
 * Most tests call play with a level and a tile position, then press or hold keys and wait until
 * fields of the screen, the player or a creature reach the expected values. Screen value 1 is the
 * level intro and 2 is play, while state 2 is an open dialog picked by dialogId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayTest extends GameDriver {

	@Test
	public void newGameShowsTheIntroWithThePlayerAloneAndAnyKeyStartsPlay() throws Exception {
		Object s = screen();
		call( s, "showMainMenu" );
		press( FIRE );
		waitFor( "the intro", () -> getInt( s, "screen" ) == 1 );
		assertEquals( 0, getInt( s, "level" ) );
		assertEquals( "First steps", get( s, "levelName" ) );
		// String 9's %N is replaced with 1 for level 0, so the level shown is one more than the
		// stored index.
		assertEquals( "Level 1", call( s, "replaceInt", ( (String[])get( s, "strings" ) )[9], "%N", 1 ) );
		// Walks the creature list from listHead through nextInList; only the player may be
		// featured on the intro.
		for( Object c = get( gameClass( "Creature" ), "listHead" ); c != null; c = get( c, "nextInList" ) )
			assertEquals( c == player(), get( c, "featured" ) );
		// Key code 48 is MIDP's 0 key, a key with no game action, so play starts on any key.
		press( 48 );
		waitFor( "play", () -> getInt( s, "screen" ) == 2 );
		assertEquals( 1, getInt( player(), "tileX" ) );
	}

	@Test
	public void theMapGivesEachTileItsBlockCode() throws Exception {
		Object player = play( 0, 1, 1 );
		Object block = creature( 8 );
		// wall, sign, door, hole, water, floor, outside
		int[][] cells = { { 0, 0 }, { 6, 1 }, { 5, 2 }, { 11, 2 }, { 12, 6 }, { 1, 1 }, { -1, 3 } };
		// Doors stop a block but give the player a different code, and holes and water give 3 to
		// the player but 0 to a block; outside the map at (-1, 3) reads like a wall.
		int[] forPlayer = { 1, 1, 2, 3, 3, 0, 1 };
		int[] forBlock = { 1, 1, 1, 0, 0, 0, 1 };
		for( int i = 0; i < cells.length; ++i ){
			assertEquals( forPlayer[i], call( screen(), "probeBlock", player, cells[i][0], cells[i][1], 0, false ) );
			assertEquals( forBlock[i], call( screen(), "probeBlock", block, cells[i][0], cells[i][1], 0, false ) );
		}
	}

	@Test
	public void wallsStopThePlayerAndItSlidesRoundACorner() throws Exception {
		Object player = play( 0, 1, 1 );
		press( UP );
		waitFor( "the player stopped", () -> getInt( player, "pixelY" ) == 20 );
		// The pause shows that holding still against the wall leaves the player at pixel row 20
		// with no drift.
		Thread.sleep( 300 );
		assertEquals( 20, getInt( player, "pixelY" ) );

		play( 0, 1, 4 );
		press( RIGHT );
		waitFor( "a step right", () -> getInt( player, "state" ) < 2 );
		// The step right leaves the player at pixel 42, off the tile grid, so the held DOWN that
		// follows has to slide it into column 3 to enter the gap.
		assertEquals( 42, getInt( player, "pixelX" ) );
		holdUntil( DOWN, "the slide into the gap below", () -> getInt( player, "tileY" ) >= 5 );
		assertEquals( 3, getInt( player, "tileX" ) );
	}

	@Test
	public void thePlayerPushesOneBlockButNotTwoInARow() throws Exception {
		play( 0, 8, 2 );
		Object block = at( 9, 2, 1 );
		holdUntil( RIGHT, "the block pushed on", () -> getInt( block, "tileX" ) == 10 );
		waitFor( "the push to end", () -> getInt( block, "state" ) == 0 );
		assertEquals( 10, getInt( block, "tileX" ) );

		Object player = play( 0, 6, 4 );
		// Blocks at tiles 7 and 8 lie in a row, so 900 ms of pushing moves neither and the player
		// stays on tile 6.
		hold( RIGHT, 900 );
		assertNotNull( at( 7, 4, 1 ) );
		assertNotNull( at( 8, 4, 1 ) );
		assertEquals( 6, getInt( player, "tileX" ) );
	}

	@Test
	public void blocksFillHolesAndSinkInWaterAndIceBlocksFreezeIt() throws Exception {
		play( 0, 8, 2 );
		// Pushing on fills the hole at (11, 2): its tile becomes 3 and no creature remains there.
		holdUntil( RIGHT, "the hole filled", () -> tile( 11, 2 ) == 3 );
		assertNull( at( 11, 2, 1 ) );

		play( 0, 9, 8 );
		Object block = at( 10, 8, 1 );
		holdUntil( RIGHT, "the block sinking", () -> getInt( block, "state" ) == 93 );
		// The sinking block is gone once creature(8) returns a different object and nothing stands
		// at (11, 8), while the water tile keeps code 11.
		waitFor( "the block gone", () -> creature( 8 ) != block && at( 11, 8, 1 ) == null );
		assertEquals( 11, tile( 11, 8 ) );

		play( 0, 10, 6 );
		holdUntil( RIGHT, "the water frozen", () -> tile( 12, 6 ) == 0 );
	}

	@Test
	public void thePlayerAndBlocksSlideOnIce() throws Exception {
		Object player = play( 0, 1, 6 );
		press( RIGHT );
		// One press is enough: the player keeps sliding on the ice until it stops beside the block
		// at tile 6.
		waitFor( "the slide to the block", () -> getInt( player, "tileX" ) == 6 && getInt( player, "state" ) < 2 );

		play( 0, 8, 6 );
		Object block = at( 7, 6, 1 );
		holdUntil( LEFT, "the block on the ice", () -> getInt( block, "tileX" ) == 6 );
		waitFor( "the block slid across", () -> getInt( block, "tileX" ) == 1 && getInt( block, "state" ) == 0 );
	}

	@Test
	public void crackedFloorCrumblesIntoAHoleAndTheFallRestartsTheLevel() throws Exception {
		Object s = screen();
		play( 0, 4, 8 );
		waitFor( "crumbling floor", () -> tile( 4, 8 ) == 9 );
		waitFor( "a hole", () -> tile( 4, 8 ) == 17 );
		// The restart puts the cracked tile back to 8 and the player back on tile column 1.
		waitFor( "the restart", () -> getInt( s, "screen" ) == 1 && tile( 4, 8 ) == 8 );
		assertEquals( 1, getInt( player(), "tileX" ) );

		play( 0, 12, 7 );
		press( UP );
		press( UP );
		waitFor( "the player drowning", () -> getInt( player(), "state" ) == 91 );
		waitFor( "the restart", () -> getInt( s, "screen" ) == 1 );
	}

	@Test
	public void aPlayerStraddlingTheBridgeIsSlidOntoIt() throws Exception {
		Object player = play( 0, 4, 8 );
		press( RIGHT );
		waitFor( "a step right", () -> getInt( player, "state" ) < 2 );
		// A step right from tile 4 lands at pixel 90; after crossing to row 10 the player is at
		// 89, moved one pixel onto the bridge.
		assertEquals( 90, getInt( player, "pixelX" ) );
		holdUntil( DOWN, "the crossing", () -> getInt( player, "tileY" ) == 10 );
		assertEquals( 89, getInt( player, "pixelX" ) );
	}

	@Test
	public void grassAndTheArchAreDrawnOverTheCreatureInThem() throws Exception {
		for( int tx = 2; tx <= 3; ++tx ){
			Object player = play( 0, tx, 3 );
			int x = getInt( player, "pixelX" );
			int y = getInt( player, "pixelY" );
			int tileColour = tx == 2 ? 0x208030 : 0x905040;
			// Two pixels above the player's position must show the tile's own colour, while twelve
			// above shows the creature's colour, so the tile covers only the lower part.
			assertEquals( tileColour, colourAt( paint(), x, y - 2 ) );
			assertEquals( 0xf0d040, colourAt( paint(), x, y - 12 ) );
		}
	}

	@Test
	public void aDoorOpensWhenPushed() throws Exception {
		play( 0, 4, 2 );
		holdUntil( RIGHT, "the door open", () -> tile( 5, 2 ) == 0 );
	}

	@Test
	public void theSignAndTheHintPadOpenTheirDialogs() throws Exception {
		Object s = screen();
		play( 0, 6, 2 );
		holdUntil( UP, "the sign", () -> getInt( s, "state" ) == 2 && getInt( s, "dialogId" ) == 2 );
		press( FIRE );
		waitFor( "play", () -> getInt( s, "state" ) == 0 );

		play( 0, 3, 1 );
		press( RIGHT );
		waitFor( "the hint", () -> getInt( s, "state" ) == 2 && getInt( s, "dialogId" ) == 1 );
		press( FIRE );
		Thread.sleep( 500 );
		// After the hint is closed it must not reopen while the player still stands on the pad;
		// stepping off and back on opens it again.
		assertEquals( "once a visit", 0, getInt( s, "state" ) );
		press( LEFT );
		waitFor( "a step off the pad", () -> getInt( player(), "state" ) < 2 );
		press( RIGHT );
		waitFor( "the hint again", () -> getInt( s, "state" ) == 2 );
		press( FIRE );
	}

	@Test
	public void theGoalLeadsToTheNextLevelAndIsSaved() throws Exception {
		Object s = screen();
		play( 0, 12, 9 );
		press( DOWN );
		waitFor( "the next intro", () -> getInt( s, "screen" ) == 1 && getInt( s, "level" ) == 1 );
		assertEquals( 1, getInt( s, "levelReached" ) );
		// Record 0's first byte holds the reached level, 1 here.
		assertEquals( 1, ( (byte[])call( s, "loadRecord", 0 ) )[0] );

		play( 2, 12, 2 );
		press( UP );
		waitFor( "the closing dialog", () -> getInt( s, "state" ) == 2 && getInt( s, "dialogId" ) == 3 );
		press( FIRE );
		waitFor( "the main menu", () -> getInt( s, "state" ) == 1 && getInt( s, "menuId" ) == 0 );
	}

	@Test
	public void theCameraFollowsThePlayerWithinTheMap() throws Exception {
		Object s = screen();
		play( 0, 1, 1 );
		assertEquals( 0, getInt( s, "camX" ) );
		assertEquals( 0, getInt( s, "camY" ) );
		play( 0, 11, 10 );
		// At the far corner the camera stops at the map edge: 14 tiles of 16 pixels less 176 gives
		// 48 across, and 12 tiles less 188 gives 4 down.
		assertEquals( 14 * 16 - 176, getInt( s, "camX" ) );
		assertEquals( 12 * 16 - 188, getInt( s, "camY" ) );
		play( 0, 6, 2 );
		// Away from the edges the camera centres the player: tile 6's centre, pixel 104, less 88
		// gives 16.
		assertEquals( 6 * 16 + 8 - 88, getInt( s, "camX" ) );
	}
}
