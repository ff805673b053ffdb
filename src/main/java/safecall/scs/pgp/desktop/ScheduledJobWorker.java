package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs runScheduledJob off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class ScheduledJobWorker extends SwingWorker {

	private SafecallScsDesktop g;
	ScheduledJobWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.runScheduledJob();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
