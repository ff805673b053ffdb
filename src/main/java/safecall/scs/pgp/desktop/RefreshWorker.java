package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs refresh off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class RefreshWorker extends SwingWorker {

	private SafecallScsDesktop g;
	RefreshWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.refresh();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
