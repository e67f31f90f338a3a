import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
