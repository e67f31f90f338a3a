/*
 * Base full-screen canvas that maps raw key codes to bit masks, matches them each tick against a
 * table of key and item bindings, and turns them into numbered actions for a vertical text menu
 * (state 1) or a scrolling, word-wrapped dialog (state 2). Key callbacks only set bits in
 * pendingKeys, pressedKeys and newlyPressedKeys. tick consumes those bits later, so the game loop
 * must call tick regularly and repaint, for example with flush. Results reach the subclass through
 * onAction, onSelect, onStateChanged and setItem, and the subclass draws in paintScene. Helpers
 * load tones, length-prefixed resource data and string tables, and read and write one record
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends FullCanvas implements CommandListener {
	
	
	
	static{
		// Sets Nokia device light 0 to level 100 once when the class loads; keyPressed repeats the
		// call on every accepted press.
		DeviceControl.setLights(0,100);	
	}
	
	
	public Display display;
	public long lastTime;
/**
 * Size of the binding table: eventKeys and eventActions are allocated from it at construction, so
 * queueEvent can hold at most 16 bindings.
 */
public int eventCapacity = 16;
/**
 * Key-bit bindings are tagged with anyKeyMask and item bindings with menuFlag. mapKey only
 * produces bits 0 to 16, so both tags sit above every key bit and the two kinds of binding never
 * compare equal in dispatchEvents.
 */
public int anyKeyMask = 1 << 24;
public int menuFlag = 1 << 25;
/**
 * 0 while no menu or dialog is open, 1 after setupMenu, 2 after startDialog; handleAction and
 * handleRepeat only act on the actions of the current state.
 */
public int state = 0;
	
/**
 * One flag per action number 0 to 7, cleared at the start of each tick, so an action bound to
 * several keys fires at most once per tick through handleAction.
 */
private boolean[] actionConsumed = new boolean[8]; 
private int eventCount;
private int[] eventKeys = new int[ eventCapacity ];
private int[] eventActions = new int[ eventCapacity ];
public int soundCount;
public Sound sounds[] = null;
public Sound currentSound;
public int currentSoundIndex = -1;
public int soundVolume;
public boolean soundPlaying;
/**
 * Any nonzero value lets startSound play; 0 silences it.
 */
public int soundEnabled = 255;
public boolean active = true;
public boolean paused = true;
private static final int[] kcodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, -5 };
// for each key bit: the kcodes indices that set it (e.g. bit 10 is set by -1 and '2')
private static final int[] kmasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1028, 2304, 4112, 8256, 65568, 16384, 32768 };
/**
 * Three views of the same key bits: pressedKeys stays set while a key is held, newlyPressedKeys is
 * drained one bit at a time by takeNextKey, and pendingKeys is drained by tick.
 */
public int pressedKeys;
public int newlyPressedKeys;
public int pendingKeys;
private int pendingAction = -1;
public boolean releaseEnabled = false;
private static final int ITEM_TEXT = 0;
private static final int ITEM_SPRITE = 1;
/**
 * Maps each value of itemTypes to ITEM_TEXT or ITEM_SPRITE for findItem, so a type value must be 0
 * to 8.
 */
private static final int[] itemKinds = new int[]{ ITEM_TEXT, ITEM_TEXT, ITEM_SPRITE, ITEM_SPRITE, ITEM_TEXT, ITEM_SPRITE, ITEM_SPRITE, ITEM_SPRITE, ITEM_TEXT };
private int menuOffset;
/**
 * Bit n set means item n is active; updateSelection, activate and deactivate maintain it and
 * findItem reads it.
 */
private int activeMask;
private int[] itemTypes;
private int chainCount;
private int[][] chains;
/**
 * Current step within each key chain, indexed like chains.
 */
private int[] chainPositions;
public int menuId;
public int menuWidth;
public int menuTotal;
public int itemCount;
public String[] items;
public int selectedIndex;
private TextRenderer menuFont;
private boolean wrapMenu;
private int[] itemWidths;
private int itemSpacing;
public int dialogId;
public int dialogWidth;
public int dialogHeight;
public int textTotal;
public int lineHeight;
private String dialogText;
private TextRenderer dialogFont;
private int[] dialogLayout;
private int scrollOffset;
private int scrollMin;
private int scrollStep;
private int scrollDelay;
private int scrollRest;
private int scrollSpeed;
private static Random random;
	
	public GameCanvas( MIDlet midlet ){
		display = Display.getDisplay( midlet );
	        

		
	}
	
	public void paint( Graphics g ){
	
		paintScene(g);
	
	}

	/**
	 * Yields, then repaints and waits in serviceRepaints until the paint has run, so the frame is
	 * on screen before the caller continues.
	 */
	public void flush(){
		Thread.yield();
		repaint();
		serviceRepaints();
	}

	public abstract void paintScene( Graphics g );

	/**
	 * Binds keyCode to action; keyMask must be anyKeyMask when keyCode is a key bit, or menuFlag
	 * when it is an item index. Example: queueEvent(1 << 10, anyKeyMask, 0) makes a press of '2'
	 * (which sets bit 10) run action 0.
	 */
	public void queueEvent( int keyCode, int keyMask, int action ){
		eventKeys[ eventCount ] = keyCode | keyMask;
		eventActions[ eventCount ] = action;
		++eventCount;
	}

public void tick( int dt ){
	if( scrollDelay >= 0 )
		scrollDelay -= dt;
	// Snapshot of the state before any callback runs: bindings for new presses are dispatched only
	// if a menu or dialog was already open at the start of this tick, even when onSelect changes
	// state.
	int stateTick = state;
	for( int i = 8; --i >= 0; )
		actionConsumed[i] = false;
	if( pendingAction >= 0 ){
		onSelect( pendingAction );
		if( stateTick != 0 )
			dispatchEvents( 0, pendingAction, true );
		pendingAction = -1;
	}
	// Key chains see the whole accumulated mask, so several keys pressed between two ticks count
	// as one chain step.
	if( pendingKeys != 0 )
		advanceChains( pendingKeys );
	// Walks bits 1 up to 1 << 30; the loop ends when the shift reaches the sign bit and bit turns
	// negative.
	for( int bit = 1; bit > 0; bit <<= 1 ){
		if( ( pendingKeys & bit ) != 0 ){
			int item = -1;
			// Bit 15 is set only by key code -6 and bit 16 only by -7. Each selects the first
			// active item of its kind through findItem and reports it to onSelect, passing -1 when
			// none is active.
			if( bit == 32768 ){
				item = findItem( ITEM_TEXT );
				onSelect( item );
			}
			if( bit == 65536 ){
				item = findItem( ITEM_SPRITE );
				onSelect( item );
			}
			if( stateTick != 0 )
				dispatchEvents( bit, item, true );
			pendingKeys &= ~bit;
		}
	}
	// Held keys feed handleRepeat every tick so dialog scrolling continues while a key is down;
	// this runs in any state, and handleRepeat itself checks for state 2.
	for( int bit = 1; bit > 0; bit <<= 1 ){
		if( ( pressedKeys & bit ) != 0 )
			dispatchEvents( bit, -1, false );
	}
	// In animated mode handleRepeat adds a line both to scrollOffset and to scrollSpeed, and
	// drawDialog draws at scrollSpeed - scrollOffset, so the text first stays put and then slides.
	// Example: lineHeight 12, step 4 gives speeds 8, 4, 0 over three ticks, each calling
	// onAction(5, dialogId, 0).
	if( scrollSpeed > 0 ){
		scrollSpeed -= scrollStep;
		if( scrollSpeed < 0 )
			scrollSpeed = 0;
		onAction( 5, dialogId, 0 );
	}
	if( scrollSpeed < 0 ){
		scrollSpeed += scrollStep;
		if( scrollSpeed > 0 )
			scrollSpeed = 0;
		onAction( 4, dialogId, 0 );
	}
}
/**
 * Scans bindings newest first and stops as soon as a handler changes state, so bindings of a menu
 * or dialog that just closed are not run. An entry matches either the item tagged with menuFlag
 * (only when item is 0 or more) or the key bit tagged with anyKeyMask.
 */
private void dispatchEvents( int key, int item, boolean accept ){
	int stateTick = state;
	for( int i = eventCount; --i >= 0 && stateTick == state; ){
		if( !( item >= 0 && ( item | menuFlag ) == eventKeys[i] || ( key | anyKeyMask ) == eventKeys[i] ) )
			continue;
		int action = eventActions[i];
		if( actionConsumed[action] )
			continue;
		if( accept )
			handleAction( action );
		else
			handleRepeat( action );
	}
}
/**
 * With scrollMin 0 it steps one line each time scrollDelay runs out and adds scrollStep to the
 * delay as the repeat interval. Otherwise it queues another animated line only when the running
 * animation has at most one step left.
 */
private void handleRepeat( int action ){
	switch( action ){
	case 4:
		if( state == 2 ){
			if( scrollDelay <= 0 && ( scrollFlags() & 1 ) > 0 ){
				if( scrollMin == 0 ){
					scrollOffset -= lineHeight;
					scrollDelay += scrollStep;
					onAction( 4, dialogId, 0 );
				}
				else if( scrollSpeed >= -scrollStep ){
					scrollOffset -= lineHeight;
					scrollSpeed -= lineHeight;
				}
			}
		}
		break;
	case 5:
		if( state == 2 ){
			if( scrollDelay <= 0 && ( scrollFlags() & 2 ) > 0 ){
				if( scrollMin == 0 ){
					scrollOffset += lineHeight;
					scrollDelay += scrollStep;
					onAction( 5, dialogId, 0 );
				}
				else if( scrollSpeed <= scrollStep ){
					scrollOffset += lineHeight;
					scrollSpeed += lineHeight;
				}
			}
		}
		break;
	}
}
private void handleAction( int action ){
	int index = 0;
	int id = 0;
	// actions 0-3 apply to the menu, 4-6 to the dialog
	switch( action ){
	case 0:
		if( state == 1 ){
			--selectedIndex;
			// Without wrapping, the selection clamps at the first item and the action is dropped,
			// so onAction is not called when already at the top. With wrapping, 3 items at index 0
			// move to index 2.
			if( selectedIndex < 0 ){
				if( wrapMenu )
					selectedIndex = itemCount - 1;
				else{
					selectedIndex = 0;
					action = -1;
				}
			}
			index = selectedIndex;
			id = menuId;
		}
		else{
			action = -1;
		}
		break;
	case 1:
		if( state == 1 ){
			++selectedIndex;
			if( selectedIndex >= itemCount ){
				if( wrapMenu )
					selectedIndex = 0;
				else{
					selectedIndex = itemCount - 1;
					action = -1;
				}
			}
			index = selectedIndex;
			id = menuId;
		}
		else{
			action = -1;
		}
		break;
	case 2:
		if( state == 1 ){
			index = selectedIndex;
			id = menuId;
		}
		else{
			action = -1;
		}
		break;
	case 3:
		if( state == 1 ){
			id = menuId;
		}
		else{
			action = -1;
		}
		break;
	case 4:
		if( state == 2 ){
			if( ( scrollFlags() & 1 ) > 0 ){
				// While an animation is still running the offset is left alone, but the action is
				// still reported and consumed.
				if( scrollSpeed == 0 ){
					scrollOffset -= lineHeight;
					// scrollRest is the wait after a fresh press before handleRepeat starts
					// repeating, since handleRepeat needs scrollDelay at 0 or below.
					scrollDelay = scrollRest;
				}
			}
			else{
				action = -1;
			}
		}
		else{
			action = -1;
		}
		break;
	case 5:
		if( state == 2 ){
			if( ( scrollFlags() & 2 ) > 0 ){
				if( scrollSpeed == 0 ){
					scrollOffset += lineHeight;
					scrollDelay = scrollRest;
				}
			}
			else{
				action = -1;
			}
		}
		else{
			action = -1;
		}
		break;
	case 6:
		if( state == 2 )
			id = dialogId;
		else
			action = -1;
		break;
	}
	// action is -1 when it does not apply, so onAction is skipped and the action stays
	// unconsumed.
	if( action >= 0 ){
		onAction( action, id, index );
		actionConsumed[action] = true;
	}
}
public abstract void onAction( int action, int id, int index );
	
	/**
	 * Reads count length-prefixed tone blocks into sounds starting at slot offset. The array is
	 * created only when sounds is null and is reused afterwards, so later calls fill further slots
	 * of the same array.
	 */
	public void loadSounds( DataInputStream dis, int[] infos, int offset, int count ) throws IOException {
	soundCount = infos.length;
	
	if ( sounds == null)
		sounds = new Sound[ soundCount ];
		
	int start = offset;
	while ( --count >= 0 )
	{
		byte[] data = readBytes( dis );
		sounds[ start++ ] = new Sound( data, Sound.FORMAT_TONE );
	}
	
}
	
	public void loadSoundsFrom( String filename, int[] infos ) throws IOException {
	DataInputStream dis = openStream( filename );
	loadSounds( dis, infos, 0, infos.length );
	dis.close();
}
	
	
	public void playSound( int index, int volume ) {
	// Skips restarting when the same index is already playing and both the old and the new volume
	// are 0 or below.
	if( currentSoundIndex == index && soundPlaying && soundVolume <= 0 && volume <= 0 )
		return;
		
	if( index < 0 || index >= soundCount )
		return;
		
	// selectSound stops and drops the previous sound before switching, so only one sound is
	// current at a time.
	selectSound( index, volume );
	if( currentSound == null )
		return;
		
	startSound();
}
	
	public void selectSound( int index, int volume ) {
	if( sounds == null )
		return;
		
	if( index < 0 || index >= soundCount )
		return;
		
	releaseSound();
	
	currentSound = sounds[ index ];
	currentSoundIndex = index;
	soundVolume = volume;
}
	
	public void startSound() {
	if( soundEnabled == 0 || currentSound == null )
		return;
		
	// Exceptions from play are swallowed, and soundPlaying then keeps its old value.
	try
	{
		currentSound.play( soundVolume );
		soundPlaying = true;
	}
	catch ( Exception e ) { }
}
	
	public void releaseSound() {
	if( currentSound == null  )
		return;
	stopSound();
	currentSound = null;
	currentSoundIndex = -1;
}
	
public void stopSound() {

	if ( currentSound == null )
		return;
	soundPlaying = false;
	currentSound.stop();

}

public void checkActive( int tick ){
	if( !active )
		return;
}
	
	
	/**
	 * Input is cleared on both hide and show so keys held across the switch do not stay set;
	 * paused blocks keyPressed until showNotify.
	 */
	public void hideNotify() {
		clearInput();
		onHide();
		paused = true;
	}
	
public abstract void onHide();
public void showNotify() {
		paused = false;
		clearInput();
		onShow();
	}
	
public abstract void onShow();

	/**
	 * Mapped bits go into all three masks; unknown codes map to 0 and change nothing.
	 */
	public void keyPressed( int keyCode ) {
		if( paused )
			return;
			
		int keys = mapKey( keyCode );

		pressedKeys |= keys;
		newlyPressedKeys |= keys;
		pendingKeys |= keys;
		
		DeviceControl.setLights(0, 100);
	}
	
/**
 * When releaseEnabled is false, held bits are only cleared by clearInput.
 */
public synchronized void keyReleased( int keyCode ) {
	if( !releaseEnabled )
		return;
	int keys = mapKey( keyCode );
	pressedKeys &= ~keys;
}
/**
 * Returns every bit whose kmasks entry includes the index of keyCode in kcodes. Example: 50 ('2')
 * is index 2; kmasks[2] = 4 and kmasks[10] = 1028 both include bit 2, giving 4 | 1024 = 1028.
 */
private int mapKey( int keyCode )
{
	int mask = 0;
	int index = 17;
	while ( --index >= 0 )
	{
		if( keyCode != kcodes[ index ] )
			continue;
			
		int keyMask = 1 << index;
		
		int maskIndex = 17;
		while ( --maskIndex >= 0 )
		{
			if( ( kmasks[maskIndex] & keyMask) > 0 )
				mask |= 1 << maskIndex;
		}
	}
	
	return mask;
}

/**
 * Returns the lowest set bit of newlyPressedKeys and clears it, or 0 when none is left. Example:
 * 1028 yields 4, leaving 1024 for the next call.
 */
public int takeNextKey(){
	int key = 0;
	int keyMask = 0x1;
	
	while( newlyPressedKeys != 0 ){
		if( ( newlyPressedKeys & keyMask ) > 0 ){
			key = keyMask;
			newlyPressedKeys &= ~keyMask;
			break;
		}			
		keyMask <<= 1;
	}
	
	return key;
}

public void clearInput(){
	pendingKeys = 0;
	newlyPressedKeys = 0;
	pressedKeys = 0;
	pendingAction = -1;
}
/**
 * Stores the type table that findItem indexes by item number, along with an offset.
 */
public void setMenuState( int offset, int[] types, int[] mapping ){
	menuOffset = offset;
	itemTypes = types;
}
/**
 * Brings activeMask in line with enabled: each active item 0 to 30 missing from the list is
 * deactivated, then every entry that is 0 or more is activated. Each call to activate or
 * deactivate runs onStateChanged, including for items that were already active.
 */
public void updateSelection( int[] enabled ){
	int bit = 1;
	int item = 0;
	while( bit >= 0 ){
		if( ( activeMask & bit ) > 0 ){
			boolean listed = false;
			int j = enabled.length;
			while( --j >= 0 ){
				if( enabled[j] == item ){
					listed = true;
					break;
				}
			}
			if( !listed )
				deactivate( item );
		}
		bit <<= 1;
		++item;
	}
	for( int i = enabled.length; --i >= 0; ){
		int enabledItem = enabled[i];
		if( enabledItem >= 0 )
			activate( enabledItem );
	}
}
public void activate( int item ){
	activeMask |= 1 << item;
	onStateChanged();
}
public void deactivate( int item ){
	activeMask &= ~( 1 << item );
	onStateChanged();
}
public void commandAction( Command c, Displayable d ) { }
/**
 * Returns the lowest-numbered active item whose type maps to kind, or -1; itemTypes needs an entry
 * for every active item.
 */
public int findItem( int kind ){
	int found = -1;
	int bit = 1;
	int index = 0;
	while( bit >= 0 ){
		if( ( activeMask & bit ) > 0 ){
			if( kind == itemKinds[itemTypes[index]] ){
				found = index;
				break;
			}
		}
		bit <<= 1;
		++index;
	}
	return found;
}
public abstract void onStateChanged();
public abstract void onSelect( int item );
/**
 * Each chain is a list of key masks to press in order; all positions restart at 0.
 */
public void setChains( int[][] keyChains ){
	chainCount = keyChains.length;
	chains = keyChains;
	chainPositions = new int[chainCount];
}
/**
 * A step advances when any bit of keyMask matches the expected mask. Any other press resets that
 * chain to 0 without testing it against the first step. Completing a chain calls onAction(7, chain
 * index, keyMask) and restarts it. Example: chain {4, 4, 1024} completes on the third of the
 * presses 4, 4, 1024.
 */
private void advanceChains( int keyMask ){
	for( int i = chainCount; --i >= 0; ){
		int[] curChain = chains[i];
		int curChainPos = chainPositions[i];
		if( ( keyMask & curChain[curChainPos] ) > 0 ){
			++curChainPos;
			if( curChainPos == curChain.length ){
				onAction( 7, i, keyMask );
				chainPositions[i] = 0;
			}
			else
				++chainPositions[i];
		}
		else
			chainPositions[i] = 0;
	}
}
	/**
	 * Opens a named resource through Class.getResourceAsStream on the String class and wraps it
	 * for typed reads.
	 */
	public DataInputStream openStream( String filename ) {
	InputStream is = filename.getClass().getResourceAsStream( filename );
	return new DataInputStream( is );
}

/**
 * Skips count blocks in readBytes' format of an int length followed by that many bytes.
 */
public void skipBlocks( DataInputStream dis, int count ) throws IOException {
	while ( --count >= 0 )
		readBytes( dis ); // we can't seek, so we have to read the data
}

public Image readImage( DataInputStream dis ) throws IOException {
	byte[] data = readBytes( dis );
	return Image.createImage( data, 0, data.length );
}

	/**
	 * Resource format: an int count followed by that many strings in DataOutputStream.writeUTF
	 * format.
	 */
	public String[] readStrings( String filename ) throws IOException {
	DataInputStream dis = openStream( filename );
	// read number of strings
	int count = dis.readInt();
	
	String[] array = new String[ count ];
	for ( int i = 0; i < count; ++i )
		array[ i ] = dis.readUTF();
	dis.close();
	
	return array;
}

	/**
	 * Reads strings 0 to index and returns the last one read, so index 0 gives the first string.
	 * On a read failure it returns the last string read, or null if none was read.
	 */
	public String readStringAt( String filename, int index ) {
	String s = null;
	
	DataInputStream dis = openStream( filename );
	try
	{
		// skip the number of strings
		dis.readInt();
		
		for ( ; index >= 0; --index )
			s = dis.readUTF();
	}
	catch ( IOException e ) { }
	try { dis.close(); } catch ( IOException e ) { }
	
	return s;
}

/**
 * Reads an int length, then exactly that many bytes; DataInputStream.readFully throws EOFException
 * if the stream ends early.
 */
public byte[] readBytes( DataInputStream dis ) throws IOException {
	byte[] data = new byte[ dis.readInt() ];
	readFully( dis, data );
	return data;
}

	public void readFully( DataInputStream dis, byte[] bytes ) throws IOException {
	dis.readFully( bytes );
		}

/**
 * Example: replaceInt("Lv %n", "%n", 3) gives "Lv 3".
 */
public String replaceInt( String format, String key, int value ){
	return replace( format, key, Integer.toString( value ) );
}

/**
 * Each pass replaces the first occurrence and searches the whole result again, so every occurrence
 * is replaced. Example: "a-b-c" with "-" and "+" becomes "a+b+c" after two passes.
 */
public String replace( String format, String key, String value ) {
	for ( ; ; )
	{
		int index = format.indexOf( key );
		if ( index < 0 )
			return format;
		
		StringBuffer buf = new StringBuffer();
		buf.append( format.substring( 0, index ) );
		buf.append( value );
		buf.append( format.substring( index + key.length() ) );
		format = buf.toString();
	}
}


/**
 * recordID is zero-based because record store IDs start at 1, so slot n lives in record n + 1.
 * Returns null when the store has no such record or any step fails; the store is closed either
 * way.
 */
public byte[] loadRecord( int recordID ){
	byte[] bytes = null;
	
	RecordStore rs = null;
	String name = "RS";
	
	try
	{
		rs = RecordStore.openRecordStore( name, true );
		if ( rs.getNumRecords() > recordID )
		{
			bytes = rs.getRecord( recordID + 1 );
		}
	} catch( Exception e ) { }
	
	if ( rs != null )
	{
		try { rs.closeRecordStore(); }
		catch ( Exception e ) { }
	}
		
	collectGarbage();
	return bytes;
}
/**
 * Overwrites slot recordID if it exists, otherwise appends a record when space allows. addRecord
 * takes the store's next ID, so the new record matches recordID + 1 only when slots are first
 * saved in order 0, 1, 2. Returns false on any exception or lack of space.
 */
public boolean saveRecord( int recordID, byte[] bytes ){
	boolean success = false;
	RecordStore rs = null;
	
	String name = "RS"; 
	
	try
	{
		rs = RecordStore.openRecordStore( name, true );
		if ( rs.getNumRecords() > recordID )
		{
			rs.setRecord( recordID + 1, bytes, 0, bytes.length );
			success = true;
		}
		
		if ( !success )
		{
			if ( rs.getSizeAvailable() >= bytes.length )
			{
				rs.addRecord( bytes, 0, bytes.length );
				success = true;
			}
		}
	} catch ( Exception e ) { }
	
	if ( rs!= null )
	{

		try { rs.closeRecordStore(); }
		catch ( Exception e ) { }
		
	}
	
	collectGarbage();
	return success;
}

	/**
	 * Measures every item with font: menuWidth is the widest item, and rows are fontHeight +
	 * spacing apart with no gap after the last. Example: 3 items, fontHeight 10, spacing 4 give
	 * rows 14 apart and menuTotal 38. Resets the selection to 0 and enters state 1.
	 */
	public void setupMenu( int id, String[] strings, TextRenderer font, int spacing, boolean cycle ){
	menuId = id;
	items = strings;
	menuFont = font;
	wrapMenu = cycle;
	itemCount = strings.length;
	itemWidths = new int[itemCount];
	menuWidth = 0;
	for( int i = itemCount; --i >= 0; ){
		int itemWidth = font.stringWidth( strings[i] );
		if( itemWidth > menuWidth )
			menuWidth = itemWidth;
		itemWidths[i] = itemWidth;
	}
	itemSpacing = font.fontHeight + spacing;
	menuTotal = itemCount * itemSpacing - spacing;
	selectedIndex = 0;
	state = 1;
}
public void endMenu(){
	state = 0;
}
/**
 * Returns x, y, width and height of an item relative to the menu's top left. anchor is compared
 * with ==, so only Graphics.HCENTER or Graphics.RIGHT on its own changes x. Example: menuWidth 60
 * and item width 40 with HCENTER give x 10.
 */
public int[] itemBounds( int index, int anchor ){
	int[] rect = new int[4];
	switch( anchor ){
	case Graphics.HCENTER:
		rect[0] = menuWidth - itemWidths[index] >> 1;
		break;
	case Graphics.RIGHT:
		rect[0] = menuWidth - itemWidths[index];
		break;
	default:
		rect[0] = 0;
		break;
	}
	rect[1] = itemSpacing * index;
	rect[2] = itemWidths[index];
	rect[3] = menuFont.fontHeight;
	return rect;
}
/**
 * Moves drawX to the anchor's reference point within the menu width and forces TOP, so each row's
 * top is drawY plus its index times itemSpacing; setItem runs as a hook before each row is drawn.
 */
public void drawMenu( Graphics g, int drawX, int drawY, int anchor ){
	if( ( anchor & Graphics.RIGHT ) > 0 )
		drawX += menuWidth;
	else if( ( anchor & Graphics.HCENTER ) > 0 )
		drawX += menuWidth >> 1;
	anchor |= Graphics.TOP;
	for( int i = 0; i < itemCount; ++i, drawY += itemSpacing ){
		setItem( menuId, i );
		menuFont.drawString( g, items[i], drawX, drawY, anchor );
	}
}
/**
 * Scans from the last item down to index 1 and stops on an identical String reference; if none
 * matches, selectedIndex ends at 0.
 */
public void selectByName( String selectedItem ){
	for( selectedIndex = items.length; --selectedIndex > 0 && selectedItem != items[selectedIndex]; );
}
public abstract void setItem( int menuId, int index );
/**
 * min 0 selects line-by-line stepping, where step is the repeat interval in tick dt units; any
 * other value selects animated scrolling, where step is pixels per tick.
 */
public void setScrolling( int min, int step, int rest ){
	scrollMin = min;
	scrollStep = step;
	scrollRest = rest;
}
/**
 * out needs room for index 0, four ints per line and the end marker. dialogHeight fits maxLines
 * lines: maxLines 4, lineHeight 12 and fontHeight 10 give 46. textTotal is the laid-out text
 * height from out[0].
 */
public void startDialog( int id, String text, int[] out, TextRenderer font, int width, int maxLines ){
	dialogId = id;
	dialogText = text;
	dialogFont = font;
	dialogLayout = layoutText( font, text, width, out, 0 );
	lineHeight = font.lineHeight;
	dialogWidth = width;
	dialogHeight = ( maxLines - 1 ) * lineHeight + font.fontHeight;
	textTotal = out[0];
	scrollOffset = 0;
	scrollSpeed = 0;
	state = 2;
}
/**
 * Lines are drawn even when only partly inside the box, so text sliding under the edges is cut by
 * the clip.
 */
public void drawDialog( Graphics g, int drawX, int drawY ){
	g.setClip( drawX, drawY, dialogWidth, dialogHeight );
	drawTextLines( g, dialogFont, dialogText, dialogLayout, 0, drawX, drawY + scrollSpeed - scrollOffset, true );
}
/**
 * Bit 1 means text is hidden above, bit 2 that text is hidden below. Example: textTotal 100,
 * dialogHeight 46 and offset 54 set bit 1 only, since 54 + 46 is not below 100.
 */
public int scrollFlags(){
	int flags = 0;
	if( scrollOffset > 0 )
		flags |= 1;
	if( scrollOffset + dialogHeight < textTotal )
		flags |= 2;
	return flags;
}
public void closeDialog(){
	state = 0;
}
	public void drawText( Graphics g, TextRenderer f, String text, int[] layout, int from, int drawX, int drawY ){
	drawTextLines( g, f, text, layout, from, drawX, drawY, false );
}

	/**
	 * Draws the 4-int tuples of layout from index from (a tuple start, or 0 for the first tuple).
	 * Returns the index of the first tuple cut off at the clip bottom, or -1 if none was cut, so a
	 * caller can continue the next page there. Without partialLines, a line must lie wholly inside
	 * the clip to be drawn.
	 */
	public int drawTextLines( Graphics g, TextRenderer f, String text, int[] layout, int from, int drawX, int drawY, boolean partialLines ){
	int clipTop = g.getClipY();
	int clipBottom = clipTop + g.getClipHeight();

	int cutIndex = -1;
	for( int i = from; i < layout.length; ){
		if( i <= 0 )
			i = 1;
			
		int x = drawX + layout[i++];
		
		// a negative x offset marks the end of the layout
		if( x < drawX )
			break;
		int y = drawY + layout[i++];

		int start = layout[i++];
		int len = layout[i++];

		int lineBottom = y + f.fontHeight;

		// Lines above the clip are skipped rather than ending the loop.
		if( lineBottom < clipTop || ( !partialLines && y < clipTop ) )  continue;

		if( y >= clipBottom || ( !partialLines && lineBottom >= clipBottom ) ){
			cutIndex = i - 4;
			break;
		}

		f.drawSubstring( g, text, start, len, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	return cutIndex;
}

/**
 * Looks for name before the next '>' after offset and returns the text between the following '='
 * and ';', or null. Example: "<hal=1;>" with name "hal" gives "1".
 */
private String findAttr( String s, String name, int offset ){
	String value = null;
	
	int tagEnd = s.indexOf( ">", offset );
	
	int i = s.indexOf( name, offset );
	if ( i >= 0 && i < tagEnd )
	{
		i = s.indexOf( '=', i ) + 1;
		int end = s.indexOf( ';', i );
		value = s.substring( i, end );
	}
	
	return value;
}

private int parseAttrInt( String s, String name, int offset ){
	int v = 0;
	
	String sv = findAttr( s, name, offset );
	if ( sv != null )
		v = Integer.parseInt( sv );
		
	return v;
}

/**
 * Word-wraps text into out as 4-int tuples after out[0]. For each line it remembers the last break
 * point (the last letter before a space). When a letter pushes x past width, it emits the line up
 * to that point and rewinds i to the next line's start. A line with no break point is cut before
 * the overflowing letter. A tag is handled only at a line start, so any text before it is emitted
 * first.
 */
public int[] layoutText( TextRenderer r, String text, int width, int[] out, int align ){
	int i = 0;
	
	// everything is a 4-integer tuple
	// drawX, drawY, start index, length
	int o = 1;
	
	char[] chars = text.toCharArray();
	
	boolean done = false;
	boolean wrap = false;
	boolean newLine = false;
	
	// text offset per line
	int start = 0, nextStart = 0;
	
	// best wrap location
	int wrapWidth = 0, wrapIndex = 0;
	int lastIndex = 0;
	
	int textHeight = 0;
	
	int x = 0;
	int y = 0;
	
	int drawX = 0;
	
	while ( true )
	{
		// Emits the pending line; its length runs from start through wrapIndex inclusive, so start
		// 0 and wrapIndex 4 give a 5-character line.
		if( wrap ){
			wrap = false;
			if( wrapIndex <= start ){
				wrapIndex = i - 1;
				nextStart = i;
			}
			// 1 = centered, 2 = right-aligned, anything else = left-aligned
			switch( align ){
			case 1:
				// Example: width 100 and a 60-pixel line give drawX 20 when centered.
				drawX = width - wrapWidth >> 1;
				break;
			case 2:
				drawX = width - wrapWidth;
				break;
			default:
				drawX = 0;
				break;
			}
			out[o++] = drawX;
			out[o++] = y;
			out[o++] = start;
			out[o++] = 1 + wrapIndex - start;
			start = nextStart;
			int bottom = y + r.fontHeight;
			if( bottom > textHeight )
				textHeight = bottom;
			y += r.lineHeight;
			newLine = true;
		}
		else{
			// Restarts the scan at the new line's first character with zero width.
			if( newLine ){
				newLine = false;
				i = start;
				x = wrapWidth = 0;
			}
			if( done ){
				out[0] = textHeight;
				// mark end
				out[o] = -1;
				break;
			}
			char c = chars[i];
			if( start != i )
				x += r.charSpacing;
			// brk moves y down one extra line height, and hal sets align for the lines that
			// follow; the scan then skips to just past '>'.
			if( c == '<' ){
				if( start < i ){
					wrap = true;
					nextStart = i;
					wrapIndex = lastIndex;
					wrapWidth = x;
					continue;
				}
				else{
					String arg = new String( chars, i + 1, 3 );
					if( arg.equals( "brk" ) )
						y += r.lineHeight;
					else if( arg.equals( "hal" ) )
						align = parseAttrInt( text, "hal", i );
					for( ; chars[i] != '>'; ++i );
					start = i + 1;
				}
			}
			else if( c == ' ' ){
				// Consecutive spaces keep the first break point; a space at line start is dropped
				// by moving start past it instead of adding width.
				if( wrapIndex != lastIndex ){
					wrapIndex = lastIndex;
					wrapWidth = x;
				}
				if( start == i ){
					++start;
					wrapIndex = start;
				}
				else
					x += r.spaceWidth;
			}
			else{
				lastIndex = i;
				int w = r.charAdvance( c );
				x += w;
				// nextStart points just past the last break, so the space after it becomes a
				// leading space of the next line and is dropped.
				if( x > width ){
					wrap = true;
					nextStart = wrapIndex + 1;
					if( wrapIndex <= start )
						wrapWidth = x - w;
					continue;
				}
			}
			++i;
			// Reaching the end flushes the last line and sets done, so the next pass writes the
			// text height to out[0] and the end marker.
			if( i >= chars.length ){
				wrap = true;
				done = true;
				wrapIndex = lastIndex;
				wrapWidth = x;
			}
		}
	}
	
	return out;
}
/**
 * Returns 0 to |n| - 1, or 0 when n is 0; the generator is seeded on first use. Example: nextInt
 * giving -17 with n 5 becomes 17 % 5 = 2.
 */
public static int randomInt( int n ){
	if( random == null )
		random = new Random( System.currentTimeMillis() );
	if( n == 0 )
		return 0;
	int i = random.nextInt(); 
	if ( i < 0 )
		i = -i;
	// the minimum int stays negative when negated
	return Math.abs( i % n );
}
/**
 * Requests a collection; loadRecord and saveRecord call it after every record store access.
 */
public static void collectGarbage(){
	System.gc();
}
	
}
