import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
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
