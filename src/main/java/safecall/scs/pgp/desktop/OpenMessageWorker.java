package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs openMessage off the event thread, bracketed by showBusy and hideBusy.
 */
final class OpenMessageWorker extends SwingWorker {

	private SafecallScsDesktop g;
	OpenMessageWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.openMessage();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
