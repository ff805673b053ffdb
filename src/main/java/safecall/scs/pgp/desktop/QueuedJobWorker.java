package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs runQueuedJob off the event thread, bracketed by showBusy and hideBusy.
 */
final class QueuedJobWorker extends SwingWorker {

	private SafecallScsDesktop g;
	QueuedJobWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.runQueuedJob();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
