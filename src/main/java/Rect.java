/**
 * Mutable rectangle holding a position, a size and an index value.
 */
public class Rect {
	
	public int x, y;
	public int width, height;
	public int index;
	
}
