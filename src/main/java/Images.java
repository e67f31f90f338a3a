import javax.microedition.lcdui.Image;

/**
 * The icons that TextRenderer draws for the fullwidth letters A, B and C; GameScreen.start loads them.
 */
public class Images {

	public static Image iconA, iconB, iconC;

}
