package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs runBackgroundJob off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class BackgroundJobWorker extends SwingWorker {

	private SafecallScsDesktop g;
	BackgroundJobWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.runBackgroundJob();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
