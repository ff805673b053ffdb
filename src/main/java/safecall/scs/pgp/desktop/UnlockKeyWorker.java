package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs unlockKey off the event thread, bracketed by showBusy and hideBusy.
 */
final class UnlockKeyWorker extends SwingWorker {

	private SafecallScsDesktop g;
	UnlockKeyWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.unlockKey();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
