/*
 * Thread body that compares a.d(agent) with d.iC: when equal it calls a.b(agent, false) only if
 * a.e(agent) is true, otherwise it calls a.b(agent, true).
 */
package unnamed;

public final class UpdateCheckThread extends Thread {
	final com.mobclick.android.a agent;

	public UpdateCheckThread(com.mobclick.android.a agent) {
		super();
		this.agent = agent;
	}

	@Override
	public final void run() {
		if (com.mobclick.android.a.d(agent) == com.mobclick.android.d.iC) {
			if (com.mobclick.android.a.e(agent)) {
				com.mobclick.android.a.b(agent, false);
			}
		} else {
			com.mobclick.android.a.b(agent, true);
		}
	}
}
