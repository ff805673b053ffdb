package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs runDeferredJob off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class DeferredJobWorker extends SwingWorker {

	private SafecallScsDesktop g;
	DeferredJobWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.runDeferredJob();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
