/*
 * Holds up to 500 ints; on an empty stack, peek returns 0 and pop leaves it unchanged, each
 * printing a message.
 */
package unnamed;

public final class IntStack {

	private int[] values = new int[500];
	private int top = 0;
	
	public final boolean isEmpty() {
		if (top == 0) {
			return true;
		}
		return false;
	}

	public final void push(int s) {
		values[top] = s;
		top++;
	}

	public final int peek() {
		if ((top-1) >= 0) {
		return values[top - 1];
		} else {
			System.err.println("STRINGSTACK OUT OF BOUNDS");
		}
		return 0;
	}

	public final void pop() {
		if ((top-1) >= 0) {
		values[top-1] = 0;
		top--;
		} else {
			System.err.println("STRINGSTACK OUT OF BOUNDS");
		}
	}
}
