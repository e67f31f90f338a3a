import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator, through its default MIDlet class loader, and
 * reaches the game by reflection, since its classes live in that loader.
 */
public class GameDriver {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Object screen;

	public static synchronized Object screen() throws Exception {
		if( screen == null ){
			Headless.main( new String[]{ "Main" } );
			waitFor( "the game screen", () -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent() != null );
			screen = Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent();
			waitFor( "the main menu", () -> (Integer)get( screen, "state" ) == 1 );
		}
		return screen;
	}

	private static DisplayAccess display() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
	}

	/** A short press: down, then up once the game has taken it. */
	public static void press( int keyCode ) throws Exception {
		display().keyPressed( keyCode );
		Thread.sleep( 90 );
		display().keyReleased( keyCode );
		Thread.sleep( 150 );
	}

	public static void hold( int keyCode, long millis ) throws Exception {
		display().keyPressed( keyCode );
		Thread.sleep( millis );
		display().keyReleased( keyCode );
		Thread.sleep( 150 );
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor( String what, Condition c ) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while( !c.holds() ){
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}

	public static void holdUntil( int keyCode, String what, Condition c ) throws Exception {
		display().keyPressed( keyCode );
		try {
			waitFor( what, c );
		} finally {
			display().keyReleased( keyCode );
		}
		Thread.sleep( 150 );
	}

	/** Starts level n from the main menu, puts the player at (tx, ty) and begins play. */
	public static Object play( int n, int tx, int ty ) throws Exception {
		Object s = screen();
		call( s, "showMainMenu" );
		Thread.sleep( 150 );
		call( s, "startLevel", n );
		call( player(), "spawn", tx, ty, 2 );
		press( FIRE );
		waitFor( "play", () -> getInt( s, "screen" ) == 2 );
		return player();
	}

	public static Object player() throws Exception {
		return get( screen(), "player" );
	}

	/** The first creature of this kind in the paint list, or null. */
	public static Object creature( int kind ) throws Exception {
		Object c = get( gameClass( "Creature" ), "listHead" );
		while( c != null && getInt( c, "kind" ) != kind )
			c = get( c, "nextInList" );
		return c;
	}

	/** Paints the game screen as the display would, into an image of the screen's size. */
	public static Image paint() throws Exception {
		Image image = Image.createImage( 176, 220 );
		call( screen(), "paint", image.getGraphics() );
		return image;
	}

	/** The colour at a world pixel of the play view, found through the camera. */
	public static int colourAt( Image image, int worldX, int worldY ) throws Exception {
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, worldX - getInt( screen(), "camX" ), worldY - getInt( screen(), "camY" ) + 16, 1, 1 );
		return rgb[0] & 0xffffff;
	}

	/** The creature of a group (0 player and the still ones, 1 pushables, 2 enemies, 3 items) standing at a cell. */
	public static Object at( int tx, int ty, int group ) throws Exception {
		return call( gameClass( "Creature" ), "findAt", tx, ty, group, null );
	}

	public static int tile( int tx, int ty ) throws Exception {
		return (Integer)call( screen(), "tileAt", tx, ty );
	}

	public static Object get( Object o, String name ) throws Exception {
		return field( o instanceof Class ? (Class<?>)o : o.getClass(), name ).get( o instanceof Class ? null : o );
	}

	public static void set( Object o, String name, Object value ) throws Exception {
		field( o instanceof Class ? (Class<?>)o : o.getClass(), name ).set( o instanceof Class ? null : o, value );
	}

	public static int getInt( Object o, String name ) throws Exception {
		return ( (Number)get( o, name ) ).intValue();
	}

	public static Object call( Object o, String name, Object... args ) throws Exception {
		for( Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass(); c != null; c = c.getSuperclass() ){
			for( Method m : c.getDeclaredMethods() ){
				if( m.getName().equals( name ) && m.getParameterTypes().length == args.length ){
					m.setAccessible( true );
					return m.invoke( o instanceof Class ? null : o, args );
				}
			}
		}
		throw new NoSuchMethodException( name );
	}

	/** A class of the game, as the MIDlet class loader holds it. */
	public static Class<?> gameClass( String name ) throws Exception {
		return Class.forName( name, true, screen().getClass().getClassLoader() );
	}

	private static Field field( Class<?> c, String name ) throws NoSuchFieldException {
		for( ; c != null; c = c.getSuperclass() ){
			try {
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			} catch( NoSuchFieldException e ) { }
		}
		throw new NoSuchFieldException( name );
	}
}
