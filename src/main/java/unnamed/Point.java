package unnamed;

/**
 * A Point is a (x,y) pair of integers
 * representing the point location (pixel coordinates)
 * of a point in the real plane.
 */ 
public final class Point {
	/**
	 * The x, y coordinates
	 */
	public int x, y;

	/**
	 * The x, y coordinates in decimal coordinates
	 */
	public double dx, dy;

	/**
	 * Each constructor sets only one pair; the other stays 0.
	 */
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y) {
		dx = x;
		dy = y;
	}
}
