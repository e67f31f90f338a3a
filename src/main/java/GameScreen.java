/*
 * Runs the game loop on its own thread: start loads resources and binds keys and soft items to
 * onAction numbers once, and run calls tick, step and flush with a 60 ms frame target. A level is
 * one '|'-separated record of name, hint, sign and a '/'-separated grid whose characters become
 * tile codes in map or spawned creatures. During play step turns keys into player walks and calls
 * Creature.tickAll, and only afterwards applies a restart or completion requested through
 * afterTick. The public methods below are the world that Creature calls back for tiles, blocking,
 * reach, sounds, camera and clipping.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game itself: screens, the loop, levels and the world that Creature calls.
 */
public class GameScreen extends GameCanvas implements Runnable {

	private static final int SCREEN_MENU = 0;
	private static final int SCREEN_INTRO = 1;
	private static final int SCREEN_PLAY = 2;

	private static final int STR_NEW_GAME = 0;
	private static final int STR_CONTINUE = 1;
	private static final int STR_SOUND_ON = 2;
	private static final int STR_SOUND_OFF = 3;
	private static final int STR_HELP = 4;
	private static final int STR_EXIT = 5;
	private static final int STR_RESUME = 6;
	private static final int STR_RESTART = 7;
	private static final int STR_MAIN_MENU = 8;
	private static final int STR_LEVEL = 9;
	private static final int STR_SELECT = 10;
	private static final int STR_PAUSE = 11;
	private static final int STR_HELP_TEXT = 12;
	private static final int STR_CLOSING = 13;

	private static final int SND_CLICK = 0;
	private static final int SND_PUSH = 1;
	private static final int SND_FALL = 2;
	private static final int SND_DOOR = 3;
	private static final int SND_PICKUP = 4;
	private static final int SND_HURT = 5;
	private static final int SND_DIE = 6;
	private static final int SND_SINK = 7;
	private static final int SND_ALARM = 8;
	/**
	 * Passed to loadSoundsFrom in load and indexed by the SND_ constants above.
	 */
	private static final int[] soundInfos = new int[9];

	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_HINT = 1;
	private static final int DIALOG_SIGN = 2;
	private static final int DIALOG_CLOSING = 3;

	// soft-key items and the itemKinds type each takes
	private static final int ITEM_SELECT = 0;
	private static final int ITEM_MENU_BACK = 1;
	private static final int ITEM_DIALOG_BACK = 2;
	private static final int ITEM_PAUSE = 3;
	/**
	 * Indexed by the ITEM_ constants; start hands these types to setMenuState.
	 */
	private static final int[] softTypes = { 0, 2, 2, 0 };
	/**
	 * paintScene looks a label up only for leftItem; a right-hand item is always drawn as
	 * backIcon.
	 */
	private static final int[] softLabels = { STR_SELECT, -1, -1, STR_PAUSE };

	private static final int KEY_UP = 1 << 10;
	private static final int KEY_DOWN = 1 << 11;
	private static final int KEY_FIRE = 1 << 14;
	/**
	 * Indexed by direction as step walks it, so dirKeys[0] is KEY_UP and dirKeys[2] is KEY_DOWN.
	 */
	private static final int[] dirKeys = { KEY_UP, 1 << 13, KEY_DOWN, 1 << 12 };
	// the digits 1 9 7 3
	private static final int[][] cheatChains = { { 1 << 1, 1 << 9, 1 << 7, 1 << 3 } };

	// the map legend: tile characters and their codes, then creature characters by kind
	private static final String tileChars = ".hGxX#\"AcCi~SDO=";
	/**
	 * Parallel to tileChars: the character at index i maps to tileCodes[i], e.g. '#' at index 5
	 * gives 5, the code tileAt returns off the map, and 'O' at index 14 gives 17.
	 */
	private static final int[] tileCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 31 };
	/**
	 * A character's index here is the creature kind; '@' at 0 is the player.
	 */
	private static final String kindChars = "@srlbgwvBHILP0123456789";
	private static final char HIDDEN_ITEM = '?';

	/**
	 * An eight-step cycle that step rotates into wave each frame; at waveTick 1, wave[0] is -1 and
	 * wave[1] is -2, so neighbouring characters sit at different heights.
	 */
	private static final int[] waveSteps = { 0, -1, -2, -1, 0, 1, 2, 1 };
	/**
	 * Height of the top bar; the view also leaves a strip of this height at the bottom for the
	 * soft keys.
	 */
	private static final int BAR = 16;
	private static final int ALARM_RANGE = 48;
	private static final int DIALOG_X = 12;
	private static final int DIALOG_Y = 36;
	private static final int DIALOG_LINES = 8;

	public Creature player;
	public Creature target;

	private MIDlet midlet;
	private Thread thread;
	private boolean running;
	private boolean loaded;
	private String[] strings;
	private TextRenderer font;
	private Sprite tiles;
	private Image backIcon;
	private int screen;
	private int leftItem = -1;
	private int rightItem = -1;
	private int[] wave = new int[64];
	private int waveTick;
	/**
	 * Layout buffer for startDialog: two ints plus four for each of 64 slots, the same 2 + 4 * n
	 * shape MenuTest gives layoutText.
	 */
	private int[] dialogOut = new int[2 + 4 * 64];

	private int levelCount;
	private int level;
	private int levelReached;
	private String levelName, levelHint, levelSign;
	private int mapWidth, mapHeight;
	private int[] map;
	/**
	 * Bit 0 is set by picking up kind 11 and bit 1 by kind 12; flagSet reads them and startLevel
	 * clears them.
	 */
	private int flags;
	private boolean hintShown;
	private Creature focusItem;
	/**
	 * The smallest distance reportDistance received since the last afterPlayerTick, which resets
	 * it.
	 */
	private int nearest = Integer.MAX_VALUE;
	// 1 restarts the level and 2 completes it once the current tick is over
	private int afterTick;

	private int viewW, viewH;
	private int camX, camY;

	public GameScreen( MIDlet midlet ) {
		super( midlet );
		this.midlet = midlet;
		// Creature keeps this screen and calls the public world methods below on it.
		Creature.init( this );
	}

	public void start() {
		// The loaded flag makes loading and key binding one-time, while the thread block below
		// runs whenever no thread exists, so start after shutdown resumes the loop without
		// reloading.
		if( !loaded ){
			loaded = true;
			try {
				load();
			} catch( IOException e ) {
				e.printStackTrace();
			}
			// Each call binds a key or soft item to an action number that onAction receives; fire
			// and ITEM_SELECT share 2, and up and down give the click actions 0, 1, 4 and 5.
			queueEvent( KEY_UP, anyKeyMask, 0 );
			queueEvent( KEY_DOWN, anyKeyMask, 1 );
			queueEvent( KEY_FIRE, anyKeyMask, 2 );
			queueEvent( KEY_UP, anyKeyMask, 4 );
			queueEvent( KEY_DOWN, anyKeyMask, 5 );
			queueEvent( KEY_FIRE, anyKeyMask, 6 );
			queueEvent( ITEM_SELECT, menuFlag, 2 );
			queueEvent( ITEM_MENU_BACK, menuFlag, 3 );
			queueEvent( ITEM_DIALOG_BACK, menuFlag, 6 );
			releaseEnabled = true;
			setMenuState( 0, softTypes, null );
			setScrolling( 0, 150, 400 );
			setChains( cheatChains );
			viewW = getWidth();
			// The play view leaves out the top bar and bottom strip; a height of 220 gives 188.
			viewH = getHeight() - 2 * BAR;
			showMainMenu();
		}
		if( thread == null ){
			running = true;
			// Without this reset the first dt would span the whole time since the last frame.
			lastTime = System.currentTimeMillis();
			thread = new Thread( this );
			thread.start();
		}
	}

	private void load() throws IOException {
		strings = readStrings( "/strings.dat" );
		font = new TextRenderer( null );

		// Images are read one after another, so these reads must keep the order in which
		// images.dat stores them.
		DataInputStream dis = openStream( "/images.dat" );
		Images.iconA = readImage( dis );
		Images.iconB = readImage( dis );
		Images.iconC = readImage( dis );
		backIcon = readImage( dis );
		// 32 frames of 16 by 16 pixels, enough for the largest tile code, 31, since paintPlay
		// draws a map code as its frame index.
		tiles = new Sprite( readImage( dis ), 16, 16, 32 );
		for( int i = 0; i < 4; ++i )
			Creature.loadFrames( readImage( dis ), i );
		Creature.deathFrame = new Sprite( readImage( dis ), 16, 16, 6 );
		Creature.shadowImage = readImage( dis );
		dis.close();

		loadSoundsFrom( "/sounds.dat", soundInfos );

		dis = openStream( "/levels.dat" );
		// Only the count is read here; startLevel reads a level's record when it starts.
		levelCount = dis.readInt();
		dis.close();

		// Record 0 holds the two bytes saveProgress writes; with no record levelReached stays 0
		// and soundEnabled keeps its value.
		byte[] record = loadRecord( 0 );
		if( record != null ){
			levelReached = record[0];
			soundEnabled = record[1] != 0 ? 255 : 0;
		}
	}

	public void shutdown() {
		// The loop ends after its current frame; clearing thread lets a later start create a new
		// one.
		running = false;
		thread = null;
		releaseSound();
	}

	public void run() {
		while( running ){
			long now = System.currentTimeMillis();
			// Measured from the previous frame's start, so dt includes the sleep below.
			int dt = (int)( now - lastTime );
			lastTime = now;
			tick( dt );
			step( dt );
			flush();
			// Sleeps off the rest of a 60 ms frame: a frame that took 45 ms sleeps 15, and one
			// over 60 ms does not sleep.
			long rest = 60 - ( System.currentTimeMillis() - now );
			if( rest > 0 ){
				try {
					Thread.sleep( rest );
				} catch( InterruptedException e ) { }
			}
		}
	}

	private void step( int dt ) {
		++waveTick;
		for( int i = wave.length; --i >= 0; )
			wave[i] = waveSteps[( i + waveTick ) & 7];
		if( screen == SCREEN_INTRO ){
			if( takeNextKey() != 0 )
				startPlay();
		}
		else if( screen == SCREEN_PLAY && state == 0 ){
			int key;
			while( ( key = takeNextKey() ) != 0 ){
				for( int dir = 4; --dir >= 0; ){
					// A queued key starts a walk only while the player's state is below 2.
					if( key == dirKeys[dir] && player.state < 2 )
						player.startWalk( dir );
				}
			}
			// Held keys set a pending direction, so walking goes on while a key stays down.
			for( int dir = 4; --dir >= 0; ){
				if( ( pressedKeys & dirKeys[dir] ) != 0 )
					player.setPendingDir( dir );
			}
			Creature.tickAll( dt );
			if( Creature.focus != null )
				Creature.focus.advance( dt );
			// Deferred until tickAll has returned, so startLevel's Creature.clearAll does not run
			// while creatures are being ticked.
			if( afterTick == 1 )
				startLevel( level );
			else if( afterTick == 2 )
				completeLevel();
			afterTick = 0;
		}
	}

	private void showMainMenu() {
		screen = SCREEN_MENU;
		releaseSound();
		// The label follows soundEnabled, so rebuilding the menu after a toggle shows the new
		// setting.
		String[] items = { strings[STR_NEW_GAME], strings[STR_CONTINUE], strings[soundEnabled != 0 ? STR_SOUND_ON : STR_SOUND_OFF],
				strings[STR_HELP], strings[STR_EXIT] };
		setupMenu( 0, items, font, 4, true );
		updateSelection( new int[]{ ITEM_SELECT } );
	}

	private void openDialog( int id, String text ) {
		// Text wraps to the view width minus both margins, e.g. 176 - 24 = 152 pixels.
		startDialog( id, text, dialogOut, font, viewW - 2 * DIALOG_X, DIALOG_LINES );
		updateSelection( new int[]{ ITEM_DIALOG_BACK } );
	}

	private void openPause() {
		releaseSound();
		setupMenu( 1, new String[]{ strings[STR_RESUME], strings[STR_RESTART], strings[STR_MAIN_MENU] }, font, 4, true );
		updateSelection( new int[]{ ITEM_SELECT, ITEM_MENU_BACK } );
	}

	private void resume() {
		endMenu();
		// Drops keys pressed while the menu was open so they do not move the player on return.
		clearInput();
		updateSelection( new int[]{ ITEM_PAUSE } );
	}

	private void saveProgress() {
		// The same two-byte layout load reads back; levelReached is stored in one byte.
		saveRecord( 0, new byte[]{ (byte)levelReached, (byte)( soundEnabled != 0 ? 1 : 0 ) } );
	}

	private void startLevel( int n ) {
		level = n;
		// A record reads name|hint|sign|rows, with the grid's rows separated by '/'.
		String s = readStringAt( "/levels.dat", n );
		int a = s.indexOf( '|' );
		int b = s.indexOf( '|', a + 1 );
		int c = s.indexOf( '|', b + 1 );
		levelName = s.substring( 0, a );
		levelHint = s.substring( a + 1, b );
		levelSign = s.substring( b + 1, c );
		String rows = s.substring( c + 1 );
		mapWidth = rows.indexOf( '/' );
		// Each row plus its separator is mapWidth + 1 characters and the last row has no
		// separator, hence the + 1; "ab/cd/ef" gives width 2 and height 9 / 3 = 3.
		mapHeight = ( rows.length() + 1 ) / ( mapWidth + 1 );
		map = new int[mapWidth * mapHeight];

		Creature.clearAll();
		flags = 0;
		player = target = null;
		focusItem = null;
		afterTick = 0;
		for( int ty = 0; ty < mapHeight; ++ty ){
			for( int tx = 0; tx < mapWidth; ++tx ){
				// The character of cell (tx, ty), skipping the separators before row ty.
				char ch = rows.charAt( ty * ( mapWidth + 1 ) + tx );
				int t = tileChars.indexOf( ch );
				if( t >= 0 ){
					map[ty * mapWidth + tx] = tileCodes[t];
					// A tile character fills the map cell; a creature character leaves it at 0
					// from the new array.
					continue;
				}
				// '?' spawns kind 13 with hidden set; other characters take their index in
				// kindChars.
				int kind = ch == HIDDEN_ITEM ? 13 : kindChars.indexOf( ch );
				Creature creature = Creature.obtain( kind );
				// Kinds 2 to 4 spawn with 1 as the third argument and all others with 2.
				creature.spawn( tx, ty, kind >= 2 && kind <= 4 ? 1 : 2 );
				creature.hidden = ch == HIDDEN_ITEM;
				if( kind == 0 )
					player = target = creature;
			}
		}
		Creature.refreshAll();
		player.featured = true;

		screen = SCREEN_INTRO;
		endMenu();
		releaseSound();
		clearInput();
		// Centres the intro camera on the player without clamping; startPlay clamps it through
		// afterPlayerTick.
		camX = player.pixelX - ( viewW >> 1 );
		camY = player.pixelY - ( viewH >> 1 );
		updateSelection( new int[0] );
	}

	private void startPlay() {
		screen = SCREEN_PLAY;
		hintShown = false;
		nearest = Integer.MAX_VALUE;
		// Computes the clamped camera and resets nearest before the first frame of play.
		afterPlayerTick();
		updateSelection( new int[]{ ITEM_PAUSE } );
	}

	private void completeLevel() {
		int next = level + 1;
		if( next < levelCount ){
			// levelReached only grows and is saved only when it does, so replaying an earlier
			// level keeps progress.
			if( next > levelReached ){
				levelReached = next;
				saveProgress();
			}
			startLevel( next );
		}
		else{
			// After the last level the closing dialog opens on the menu screen, so closing it
			// through action 6 shows the main menu.
			screen = SCREEN_MENU;
			releaseSound();
			openDialog( DIALOG_CLOSING, strings[STR_CLOSING] );
		}
	}

	// GameCanvas hooks

	public void onAction( int action, int id, int index ) {
		switch( action ){
		case 0:
		case 1:
		case 4:
		case 5:
			playSound( SND_CLICK, 1 );
			break;
		case 2:
			// Menu id 0 is the main menu and 1 the pause menu from openPause.
			if( id == 0 ){
				switch( index ){
				case 0:
					startLevel( 0 );
					break;
				case 1:
					startLevel( levelReached );
					break;
				case 2:
					soundEnabled = soundEnabled != 0 ? 0 : 255;
					saveProgress();
					showMainMenu();
					// Rebuilding the menu resets the selection, so it is moved back to the sound
					// entry by its new label.
					selectByName( items[2] );
					break;
				case 3:
					openDialog( DIALOG_HELP, strings[STR_HELP_TEXT] );
					break;
				case 4:
					shutdown();
					midlet.notifyDestroyed();
				}
			}
			else{
				switch( index ){
				case 0:
					resume();
					break;
				case 1:
					startLevel( level );
					break;
				case 2:
					showMainMenu();
				}
			}
			break;
		case 3:
			resume();
			break;
		case 6:
			closeDialog();
			clearInput();
			// Back to play if the dialog came up during it, otherwise to the main menu, as after
			// help or the closing text.
			if( screen == SCREEN_PLAY )
				updateSelection( new int[]{ ITEM_PAUSE } );
			else
				showMainMenu();
			break;
		case 7:
			// Action 7 completes the level, only from the intro or from play with nothing open.
			if( screen == SCREEN_INTRO || screen == SCREEN_PLAY && state == 0 )
				completeLevel();
		}
	}

	public void onSelect( int item ) {
		if( item == ITEM_PAUSE && screen == SCREEN_PLAY && state == 0 )
			openPause();
	}

	public void onStateChanged() {
		// paintScene skips a side whose index is negative.
		leftItem = findItem( 0 );
		rightItem = findItem( 1 );
	}

	public void setItem( int menuId, int index ) {
		font.waveIndex = 0;
		// Only the selected item waves; waveIndex restarts at 0 for each item.
		font.offsetsY = index == selectedIndex ? wave : null;
	}

	public void onHide() {
		// Hiding the screen during play opens the pause menu; sound stops either way.
		if( screen == SCREEN_PLAY && state == 0 )
			openPause();
		releaseSound();
	}

	public void onShow() {
		// Keeps the next dt from spanning the time the screen was hidden.
		lastTime = System.currentTimeMillis();
	}

	// painting

	public void paintScene( Graphics g ) {
		int w = getWidth();
		int h = getHeight();
		g.setClip( 0, 0, w, h );
		g.setColor( 0 );
		g.fillRect( 0, 0, w, h );
		if( !loaded )
			return;
		if( screen == SCREEN_INTRO ){
			font.drawString( g, replaceInt( strings[STR_LEVEL], "%N", level + 1 ), w >> 1, 40, Graphics.HCENTER | Graphics.TOP );
			font.drawString( g, levelName, w >> 1, 60, Graphics.HCENTER | Graphics.TOP );
			// Maps world pixels onto the screen below the top bar; the second translate undoes it.
			g.translate( -camX, BAR - camY );
			Creature.paintAll( g, true, false );
			g.translate( camX, camY - BAR );
		}
		else if( screen == SCREEN_PLAY ){
			paintPlay( g, w );
		}
		g.setClip( 0, 0, w, h );
		if( state == 1 ){
			// Centres the menu; width 176 and menuWidth 100 give x 38.
			int x = w - menuWidth >> 1;
			int y = h - menuTotal >> 1;
			g.setColor( 0x202040 );
			g.fillRect( x - 8, y - 8, menuWidth + 16, menuTotal + 16 );
			int[] box = itemBounds( selectedIndex, Graphics.HCENTER );
			g.setColor( 0x6080ff );
			// Outlines the selected item, 3 pixels left of and 2 above its bounds.
			g.drawRect( x + box[0] - 3, y + box[1] - 2, box[2] + 5, box[3] + 3 );
			drawMenu( g, x, y, Graphics.HCENTER );
			// Clears the wave so later text, such as the soft label, is drawn flat.
			font.offsetsY = null;
		}
		if( state == 2 ){
			g.setColor( 0x202040 );
			g.fillRect( DIALOG_X - 6, DIALOG_Y - 6, dialogWidth + 12, dialogHeight + 12 );
			drawDialog( g, DIALOG_X, DIALOG_Y );
			g.setClip( 0, 0, w, h );
		}
		if( leftItem >= 0 )
			font.drawString( g, strings[softLabels[leftItem]], 2, h - 1, Graphics.LEFT | Graphics.BOTTOM );
		if( rightItem >= 0 )
			g.drawImage( backIcon, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM );
	}

	private void paintPlay( Graphics g, int w ) {
		g.translate( -camX, BAR - camY );
		g.setClip( camX, camY, viewW, viewH );
		// Draws only tiles inside the view: with camX 40 the first column is 40 >> 4 = 2, and
		// columns stop at the map edge or the view's right edge.
		for( int ty = Math.max( 0, camY >> 4 ); ty < mapHeight && ty * 16 < camY + viewH; ++ty ){
			for( int tx = Math.max( 0, camX >> 4 ); tx < mapWidth && tx * 16 < camX + viewW; ++tx ){
				g.setClip( camX, camY, viewW, viewH );
				tiles.drawFrame( g, tx * 16, ty * 16, map[ty * mapWidth + tx], true );
			}
		}
		Creature.paintAll( g, false, false );
		Creature.paintAll( g, false, true );
		g.translate( camX, camY - BAR );
		g.setClip( 0, 0, w, BAR );
		g.setColor( 0x202040 );
		g.fillRect( 0, 0, w, BAR );
		// Alignment 2 holds only for the level number and is restored afterwards.
		font.alignment = 2;
		font.drawInteger( g, level + 1, w >> 1, 1, Graphics.HCENTER | Graphics.TOP );
		font.alignment = 0;
	}

	// the world that Creature calls

	public int tileAt( int tx, int ty ) {
		// Off the map the answer is 5, the '#' code that probeBlock and canReach treat as
		// blocking, so the map edge acts as a wall.
		if( tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight )
			return 5;
		return map[ty * mapWidth + tx];
	}

	public void setTileKind( int tx, int ty, int kind ) {
		map[ty * mapWidth + tx] = kind;
	}

	/**
	 * Answers 0 to pass and 1 to block, 2 only for the player on code 13, and 3 for the player or
	 * kinds 2 and 3 on 17 and the player on 11; behavior 1 passes both 17 and 11. A kind 2
	 * creature on 17 gets 3, kind 4 gets 1.
	 */
	public int probeBlock( Creature c, int tx, int ty, int dir, boolean sliding ) {
		boolean pushable = c.behavior == 1;
		switch( tileAt( tx, ty ) ){
		case 5:
		case 12:
			return 1;
		case 13:
			return c == player ? 2 : 1;
		case 17:
			return pushable ? 0 : c == player || c.kind == 2 || c.kind == 3 ? 3 : 1;
		case 11:
			return pushable ? 0 : c == player ? 3 : 1;
		}
		return 0;
	}

	public boolean canStep( int tx, int ty, int dir ) {
		int nx = tx + Creature.stepDx[dir];
		int ny = ty + Creature.stepDy[dir];
		// Checks only that the next cell is on the map, not what tile it holds.
		return nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight;
	}

	public boolean canReach( int fx, int fy, int tx, int ty ) {
		// Steps along x first, then y, testing every cell including both ends; (1,1) to (3,2)
		// tests (1,1), (2,1), (3,1) and (3,2), and any 5, 12 or 13 fails.
		for( ; ; ){
			int t = tileAt( fx, fy );
			if( t == 5 || t == 12 || t == 13 )
				return false;
			if( fx != tx )
				fx += fx < tx ? 1 : -1;
			else if( fy != ty )
				fy += fy < ty ? 1 : -1;
			else
				return true;
		}
	}

	public int pathAction( Creature c, int fx, int fy, int tx, int ty ) {
		return tileAt( tx, ty );
	}

	public void setTileOwner( Creature c, int type, int tx, int ty ) {
		switch( type ){
		case 0:
			// Type 0 is a move: the player's move re-arms the hint and tells Creature, and a
			// behavior 1 creature plays the push sound.
			if( c == player ){
				hintShown = false;
				Creature.onTileChanged( player, tx, ty );
			}
			else if( c.behavior == 1 )
				playSound( SND_PUSH, 1 );
			break;
		case 1:
			// Type 1 ends the player with mode 95 unless its state is already 90 or above, the
			// range notifyState reports.
			if( player.state < 90 )
				player.setMode( 95 );
			break;
		case 2:
			// Type 2 opens the sign only when the cell above holds code 12.
			if( tileAt( tx, ty - 1 ) == 12 )
				openDialog( DIALOG_SIGN, levelSign );
		}
	}

	public void onTileDone( int tx, int ty ) {
		playSound( SND_FALL, 1 );
	}

	public void onTileDone( int tx, int ty, int facing ) {
		// Looks at the cell ahead in the facing direction; a 13 there becomes 0 with the door
		// sound.
		tx += Creature.stepDx[facing];
		ty += Creature.stepDy[facing];
		if( tileAt( tx, ty ) == 13 ){
			setTileKind( tx, ty, 0 );
			playSound( SND_DOOR, 1 );
		}
	}

	public void onTileEvent( int action, int tx, int ty ) {
		// The hint opens once until a player move clears hintShown; action 2 completes the level
		// after the tick.
		if( action == 1 && !hintShown ){
			hintShown = true;
			openDialog( DIALOG_HINT, levelHint );
		}
		else if( action == 2 )
			afterTick = 2;
	}

	public void touchCreature( Creature item ) {
		// focusItem keeps the released item so drawFocus can still paint it along the arc.
		Creature.release( item );
		if( item.kind == 11 )
			flags |= 1;
		else if( item.kind == 12 )
			flags |= 2;
		playSound( SND_PICKUP, 1 );
		focusItem = item;
		Creature.focus = new Interpolator();
		// A 600 ms arc from the item's spot to 24 pixels above it; step advances it and drawFocus
		// clears Creature.focus once it finishes.
		Creature.focus.start( item.pixelX, item.pixelY, item.pixelX, item.pixelY - 24, 600 );
		Creature.focus.setCurve( 0, -12 );
	}

	public boolean flagSet( int n ) {
		// n 0 tests the bit kind 11 sets and n 1 the bit kind 12 sets.
		return ( flags & 1 << n ) != 0;
	}

	public void reportDistance( Creature c, int d ) {
		if( d < nearest )
			nearest = d;
	}

	public void afterPlayerTick() {
		camX = follow( player.pixelX, mapWidth * 16, viewW );
		camY = follow( player.pixelY, mapHeight * 16, viewH );
		// The alarm plays while something reported is nearer than 48; it is stopped only if it is
		// the current sound, so other sounds are not cut.
		if( nearest < ALARM_RANGE )
			playSound( SND_ALARM, 0 );
		else if( currentSoundIndex == SND_ALARM )
			releaseSound();
		nearest = Integer.MAX_VALUE;
	}

	private static int follow( int p, int size, int view ) {
		// A map no larger than the view is centred with a negative offset: size 160 and view 176
		// give -8.
		if( size <= view )
			return size - view >> 1;
		p -= view >> 1;
		// Otherwise the player is centred and the camera clamped to the map: p 200, view 176 and
		// size 480 give 112, within 0 to 304.
		return p < 0 ? 0 : p > size - view ? size - view : p;
	}

	public Interpolator makeMover( int px, int py, int dir ) {
		Interpolator mover = new Interpolator();
		// Moves 8 pixels in the direction over 1000 ms.
		mover.start( px, py, px + Creature.dirDx[dir] * 8, py + Creature.dirDy[dir] * 8, 1000 );
		mover.setCurve( Creature.dirDy[dir], 0 );
		return mover;
	}

	public void notifyState( Creature c, int s ) {
		switch( s ){
		case 90:
			playSound( SND_FALL, 1 );
			break;
		case 91:
			playSound( SND_HURT, 1 );
			break;
		case 93:
		case 94:
			playSound( SND_SINK, 1 );
			break;
		case 95:
			playSound( SND_DIE, 1 );
			break;
		case 92:
		case 96:
			// The player ending through 92 or 96 restarts the level after the tick.
			if( c == player )
				afterTick = 1;
		}
	}

	public void clearPending() {
		clearInput();
	}

	public boolean inView( int left, int top, int right, int bottom ) {
		// Overlap test in world pixels; boxes that only touch do not count.
		return right > camX && left < camX + viewW && bottom > camY && top < camY + viewH;
	}

	public boolean isVisible( Creature c ) {
		// A creature's box spans 8 pixels either side, 16 above and 8 below its pixel point.
		return inView( c.pixelX - 8, c.pixelY - 16, c.pixelX + 8, c.pixelY + 8 );
	}

	// paintPlay begins with the camera view as its clip
	public boolean inClip( int left, int top, int right, int bottom ) {
		return inView( left, top, right, bottom );
	}

	public void drawTop( Graphics g, int ty ) {
		g.setClip( camX, camY, viewW, viewH );
		// Also cuts the clip at the bottom of row ty: ty 3 and camY 20 give height 44, ending at
		// world y 64.
		g.clipRect( camX, camY, viewW, ( ty + 1 ) * 16 - camY );
	}

	public void drawBackdrop( Graphics g ) {
		g.setClip( camX, camY, viewW, viewH );
	}

	public void drawUnder( Graphics g, int tx, int ty ) {
		drawBackdrop( g );
	}

	public void drawOver( Graphics g, int tx, int ty, int action ) {
		drawBackdrop( g );
		// Redraws only the top 8 pixels of the tile, with frame action, over what was painted.
		g.clipRect( tx * 16, ty * 16, 16, 8 );
		tiles.drawFrame( g, tx * 16, ty * 16, action, true );
	}

	public void drawFocus( Graphics g, Interpolator focus ) {
		focusItem.paintAt( g, focus.currentX, focus.currentY, false );
		// The arc is cleared here, so it ends only once it is painted after finishing.
		if( focus.finished )
			Creature.focus = null;
	}
}
