/*
 * Checks creature behaviour in the running game by starting levels 1 and 2 with the player at
 * chosen cells, then pressing keys and reading fields and methods through reflection; each wait
 * gives up after 8 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreatureTest extends GameDriver {

	/**
	 * The screen's flagSet(n), called through reflection.
	 */
	private static boolean flag( int n ) throws Exception {
		return (Boolean)call( screen(), "flagSet", n );
	}

	@Test
	public void patrolsTurnRightLeftOrBackAndTheFirstTwoKindsFallIntoHoles() throws Exception {
		play( 1, 1, 1 );
		Object right = creature( 2 ), left = creature( 3 ), back = creature( 4 );
		Object[] patrols = { right, left, back };
		String[] turns = { "", "", "" };
		// Records each new facing of the three patrols until the left-turning one reaches state 90
		// or 8 s pass.
		for( long end = System.currentTimeMillis() + 8000; getInt( left, "state" ) != 90 && System.currentTimeMillis() < end; Thread.sleep( 20 ) ){
			for( int i = 0; i < 3; ++i ){
				String facing = "" + getInt( patrols[i], "facing" );
				if( !turns[i].endsWith( facing ) )
					turns[i] += facing;
			}
		}
		// The right turner must begin 1, 2, 3, the left turner run exactly 1, 0, 3, 2 and the back
		// turner begin 1, 3.
		assertTrue( turns[0], turns[0].startsWith( "123" ) );
		assertEquals( "1032", turns[1] );
		assertTrue( turns[2], turns[2].startsWith( "13" ) );
		// The left turner stopped at (1, 6), where probeBlock answers 3 for the kind 2 patrol and
		// 1 for kind 4.
		assertEquals( 1, getInt( left, "tileX" ) );
		assertEquals( 6, getInt( left, "tileY" ) );
		assertEquals( 3, call( screen(), "probeBlock", right, 1, 6, 2, false ) );
		assertEquals( 1, call( screen(), "probeBlock", back, 1, 6, 2, false ) );
	}

	@Test
	public void aPatrolCatchesThePlayerOnItsRowAndTheAlarmSoundsWhileOneIsNear() throws Exception {
		Object s = screen();
		play( 1, 3, 10 );
		// Near a patrol sound 8 must be playing, then give way to another sound or none.
		waitFor( "the alarm", () -> getInt( s, "currentSoundIndex" ) == 8 && (Boolean)get( s, "soundPlaying" ) );
		waitFor( "the alarm to stop", () -> getInt( s, "currentSoundIndex" ) != 8 );

		play( 1, 6, 12 );
		// State 91 is the catch, after which the level restarts on the intro screen.
		waitFor( "the catch", () -> getInt( player(), "state" ) == 91 );
		waitFor( "the restart", () -> getInt( s, "screen" ) == 1 );
	}

	@Test
	public void guardsAndWatchersTurnToThePlayerAndCatchItWithinTwoCellsTheyCanReach() throws Exception {
		Object s = screen();
		play( 1, 12, 3 );
		Object watcher = creature( 6 );
		press( RIGHT );
		waitFor( "the watcher turned", () -> getInt( watcher, "facing" ) == 0 );
		// The wait leaves time for a catch; with a wall between, the player must stay below state
		// 90.
		Thread.sleep( 300 );
		assertTrue( "a wall between", getInt( player(), "state" ) < 90 );

		play( 1, 5, 10 );
		Object guard = creature( 5 );
		press( RIGHT );
		waitFor( "the guard turned", () -> getInt( guard, "facing" ) == 3 );
		waitFor( "the catch", () -> getInt( player(), "state" ) >= 95 );
		waitFor( "the restart", () -> getInt( s, "screen" ) == 1 );
	}

	@Test
	public void aStatueBlocksThePlayer() throws Exception {
		Object player = play( 1, 2, 1 );
		press( RIGHT );
		// 2 * 16 + 9 = 41 is the player's pixel x at column 2, and it must not move on.
		waitFor( "the player stopped", () -> getInt( player, "pixelX" ) == 2 * 16 + 9 );
		Thread.sleep( 300 );
		assertEquals( 2 * 16 + 9, getInt( player, "pixelX" ) );
	}

	@Test
	public void aBirdFliesOffOnTopWhenThePlayerComesNear() throws Exception {
		play( 1, 10, 11 );
		Object bird = creature( 7 );
		paint();
		press( RIGHT );
		waitFor( "the flight", () -> getInt( bird, "state" ) == 97 );
		assertTrue( (Boolean)get( bird, "flying" ) );
		waitFor( "the bird rising", () -> getInt( bird, "pixelY" ) < 12 * 16 + 8 );
		paint();
		waitFor( "the bird gone", () -> creature( 7 ) == null );
	}

	@Test
	public void theLensShowsHiddenItemsWhichCanThenBeCollectedWithAnArc() throws Exception {
		Object walker = play( 2, 3, 3 );
		press( DOWN );
		waitFor( "row 4", () -> getInt( walker, "tileY" ) == 4 );
		Thread.sleep( 200 );
		// Without the lens the hidden item at (3, 4) stays in group 3 after the player reaches
		// that row.
		assertNotNull( "hidden and untouchable", at( 3, 4, 3 ) );

		Object player = play( 2, 3, 1 );
		press( RIGHT );
		waitFor( "the lens", () -> flag( 0 ) );
		assertNull( creature( 11 ) );
		Object focus = get( gameClass( "Creature" ), "focus" );
		assertNotNull( focus );
		// The arc must rise, and painting must clear the focus when it ends.
		waitFor( "the arc rising", () -> getInt( focus, "currentY" ) < 24 );
		waitFor( "the arc drawn to its end", () -> {
			paint();
			return get( gameClass( "Creature" ), "focus" ) == null;
		} );
		holdUntil( DOWN, "row 4", () -> getInt( player, "tileY" ) == 4 );
		holdUntil( LEFT, "the hidden item", () -> at( 3, 4, 3 ) == null );
	}

	@Test
	public void theHeavyBlockMovesOnlyWithTheGlove() throws Exception {
		play( 2, 6, 3 );
		// Without the glove, holding right for 900 ms leaves the heavy block at (7, 3).
		hold( RIGHT, 900 );
		assertNotNull( at( 7, 3, 1 ) );
		assertFalse( flag( 1 ) );

		play( 2, 2, 2 );
		press( DOWN );
		waitFor( "the glove", () -> flag( 1 ) );
		// With the glove the block is pushed until cell (9, 3) holds code 4.
		holdUntil( RIGHT, "the heavy block in the hole", () -> tile( 9, 3 ) == 4 );
	}

	@Test
	public void itemsCastShadowsAndThePlayerNone() throws Exception {
		play( 2, 1, 1 );
		// The pixel under an item must have the shadow colour, while the one by the player keeps
		// the ground colour.
		assertEquals( 0x202020, colourAt( paint(), 4 * 16 + 8, 5 * 16 + 10 ) );
		assertEquals( 0x7a6a55, colourAt( paint(), 24, 26 ) );
	}
}
