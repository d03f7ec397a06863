/*
 * reset disables current and sets its timer to -1, and does the same to previous when it is set,
 * also clearing its loop flag.
 */
package unnamed;

public final class StateReset {
	public Unit current;
	Unit previous;

	public StateReset(Unit unit) {
		current = unit;
	}

	public final void reset() {
		current.disabled = true;
		current.timer = -1L;
		if (previous != null) {
			previous.disabled = true;
			previous.loop = false;
			previous.timer = -1L;
		}
	}
}
