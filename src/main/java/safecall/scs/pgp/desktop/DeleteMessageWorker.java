package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs deleteSelectedMessage off the event thread, bracketed by showBusy and hideBusy.
 */
final class DeleteMessageWorker extends SwingWorker {

	private SafecallScsDesktop g;
	DeleteMessageWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.deleteSelectedMessage();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
