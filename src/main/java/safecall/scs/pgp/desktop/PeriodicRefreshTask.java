/*
 * TimerTask whose every run calls the desktop's refreshPeriodically on the timer thread, not
 * Swing's.
 */
package safecall.scs.pgp.desktop;

import java.util.TimerTask;

final class PeriodicRefreshTask extends TimerTask {
	
	private SafecallScsDesktop g;
	PeriodicRefreshTask(SafecallScsDesktop g) {
		super();
		this.g = g;
	}

	@Override
	public final void run() {
		g.refreshPeriodically();
	}
}
