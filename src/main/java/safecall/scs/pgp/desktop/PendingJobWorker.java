package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs runPendingJob off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class PendingJobWorker extends SwingWorker {

	private SafecallScsDesktop g;
	PendingJobWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.runPendingJob();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
