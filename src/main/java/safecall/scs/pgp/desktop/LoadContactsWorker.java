package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs loadContacts off the event thread, bracketed by showBusy and hideBusy.
 */
final class LoadContactsWorker extends SwingWorker {

	private SafecallScsDesktop g;
	LoadContactsWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.loadContacts();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
