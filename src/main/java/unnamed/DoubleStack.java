package unnamed;

/**
 * A fixed-size stack of double values.
 */
public final class DoubleStack {

	/**
	 * Fixed capacity of 500; pushing a 501st value throws ArrayIndexOutOfBoundsException.
	 */
	private double[] values = new double[500];
	private int top = 0;
	
	/**
	 * True if the stack is empty
	 */
	public final boolean isEmpty() {
		if (top == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Push value onto the stack
	 */
	public final void push(double s) {
		values[top] = s;
		top++;
	}

	/**
	 * Peek the top value off the stack but don't remove
	 */
	public final double peek() {
		// On an empty stack this prints a warning and returns 0, the same as a stored 0.
		if ((top-1) >= 0) {
		return values[top - 1];
		} else {
			System.err.println("DOUBLESTACK OUT OF BOUNDS");
		}
		return 0;
	}

	/**
	 * Pop the top value from the stack.
	 * After calling pop(), peek() will equal the next-highest
	 * value on the stack.
	 */
	public final void pop() {
		values[top-1] = 0;
		top--;
		if (top < 0) {System.err.println("DOUBLESTACK OUT OF BOUNDS"); }
	}
}
