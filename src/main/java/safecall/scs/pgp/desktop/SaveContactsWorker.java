package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs saveContacts off the event thread, bracketed by showBusy and hideBusy.
 */
final class SaveContactsWorker extends SwingWorker {

	private SafecallScsDesktop g;
	SaveContactsWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.saveContacts();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
